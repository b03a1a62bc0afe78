/*
 * Holds one stored profile as a Realm object and lets an existing instance take on another
 * profile's values in place. setProfile copies every field except the primary key, so the target
 * keeps its own stored identity.
 */
package net.taltetix.app.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Every parameter has a default so the class can be built with no arguments, which Realm needs;
 * open lets Realm subclass it.
 */
open class RealmOwnMaleProfile (
        @PrimaryKey var pk: Int = -1,
        var id: Int = 0,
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
        var photos: RealmList<Int>? = null,
        var lastName: String = "",
        var email: String = "",
        var coins: Int = -1,
        var isFacebookConnected: Boolean = false,
        var emailNotifications: Boolean = false,
        var pushNotifications: Boolean = false
): RealmObject() {

    /**
     * A null profile leaves this object unchanged.
     */
    fun setProfile(profile: RealmOwnMaleProfile?) {
        profile?.let { p ->
            birthday = p.birthday
            character = p.character
            city = p.city
            coins = p.coins
            country = p.country
            email = p.email
            emailNotifications = p.emailNotifications
            firstName = p.firstName
            id = p.id
            isChating = p.isChating
            isFacebookConnected = p.isFacebookConnected
            isFavorite = p.isFavorite
            isOnline = p.isOnline
            isStreaming = p.isStreaming
            lastName = p.lastName
            occupation = p.occupation
            profilePhoto = p.profilePhoto
            pushNotifications = p.pushNotifications

            // A fresh list is always made, so a null source list becomes empty here and the source
            // list is never shared.
            photos = RealmList()
            p.photos?.forEach {
                photos?.add(it)
            }
        }
    }
}
