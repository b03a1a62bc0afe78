// Stand-in for io.realm.OrderedCollectionChangeSet (Realm Java). The in-memory store keeps no
// per-row change details, so listeners receive null in its place.
package io.realm;

public interface OrderedCollectionChangeSet {
}
