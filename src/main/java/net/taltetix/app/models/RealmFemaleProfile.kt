/*
 * Defines a single Realm-persisted record holding one profile: identity, location, status flags, a
 * list of integer photo values and free-text descriptive fields. Every property is a mutable
 * constructor parameter with a default, and a custom toString renders all of them in one line.
 */
package net.taltetix.app.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * The class is open and every parameter has a default because Realm needs a no-argument
 * constructor it can subclass. Saving a second object with the same id through an update-style
 * insert replaces the stored record rather than adding another.
 */
open class RealmFemaleProfile(@PrimaryKey var id: Int = -1,
                              var firstName: String = "",
                              var birthday: String = "",
                              var country: String = "",
                              var city: String = "",
                              var profilePhoto: Int = -1,
                              var isOnline: Boolean = false,
                              var isChating: Boolean = false,
                              var isStreaming: Boolean = false,
                              var isFavorite: Boolean = false,
                              var occupation: String = "",
                              var character: String = "",
                              var photos: RealmList<Int> = RealmList(),
                              var height: String = "",
                              var weight: String = "",
                              var hairColor: String = "",
                              var eyeColor: String = "",
                              var education: String = "",
                              var maritalStatus: String = "",
                              var english: String = "",
                              var otherLanguages: String = "",
                              var children: String = "",
                              var drinking: String = "",
                              var smoking: String = "",
                              var interests: String = "",
                              var lookingFor: String = ""
) : RealmObject() {
    // Reading a managed object's fields goes through Realm, so this must run on the thread that
    // owns that object's Realm.
    override fun toString(): String {
        // Fields appear in declaration order, with strings single-quoted and numbers and booleans
        // bare; id 7 with isOnline true prints as RealmFemaleProfile(id=7, ... isOnline=true,
        // ...).
        return "RealmFemaleProfile(id=$id, firstName='$firstName', birthday='$birthday', country='$country', " +
                "city='$city', profilePhoto=$profilePhoto, isOnline=$isOnline, isChating=$isChating, isStreaming=$isStreaming, " +
                "isFavorite=$isFavorite, " +
                "occupation='$occupation', character='$character', photos=$photos, height='$height', weight='$weight'" +
                ", hairColor='$hairColor', eyeColor='$eyeColor', education='$education', maritalStatus='$maritalStatus'" +
                ", english='$english', otherLanguages='$otherLanguages', children='$children', drinking='$drinking'" +
                ", smoking='$smoking', interests='$interests', lookingFor='$lookingFor')"
    }
}
