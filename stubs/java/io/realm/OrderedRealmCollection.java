// Stand-in for io.realm.OrderedRealmCollection (Realm Java): the list type shared by RealmResults
// and RealmList.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
    /** Deletes every object of the collection from its Realm. */
    boolean deleteAllFromRealm();
}
