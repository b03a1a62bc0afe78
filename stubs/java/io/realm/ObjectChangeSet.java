// Stand-in for io.realm.ObjectChangeSet (Realm Java). The in-memory store keeps no per-field change
// details, so listeners receive null in its place.
package io.realm;

public interface ObjectChangeSet {
}
