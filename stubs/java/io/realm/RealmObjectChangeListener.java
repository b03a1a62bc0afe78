// Stand-in for io.realm.RealmObjectChangeListener (Realm Java): told after a commit that changed
// or deleted the watched object; the change set is always null here.
package io.realm;

public interface RealmObjectChangeListener<T extends RealmModel> {
    void onChange(T t, ObjectChangeSet changeSet);
}
