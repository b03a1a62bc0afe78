// Stand-in for io.realm.RealmModel (Realm Java): the marker type of storable model classes.
package io.realm;

public interface RealmModel {
}
