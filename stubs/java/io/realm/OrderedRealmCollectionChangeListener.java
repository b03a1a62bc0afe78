// Stand-in for io.realm.OrderedRealmCollectionChangeListener (Realm Java): told after a commit that
// changed the watched results; the change set is always null here.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
