/*
 * An immutable set of a male profile's fields: name, birthday, location, photos and status flags,
 * plus account data such as email, coin balance, Facebook link and notification settings.
 */
package net.taltetix.app.models

/**
 * This is an open class rather than a data class, so equals, hashCode and toString come from Any.
 */
open class OwnMaleProfile(val id: Int,
                          val firstName: String,
                          val birthday: String,
                          val country: String?,
                          val city: String?,
                          val profilePhoto: Int?,
                          val isOnline: Boolean,
                          val isChating: Boolean,
                          val isStreaming: Boolean,
                          val isFavorite: Boolean = false,
                          val occupation :String? = null,
                          val character :String? = null,
                          val photos :Array<Int?>? = null,
                          val lastName :String,
                          val email: String,
                          val coins: Int,
                          val isFacebookConnected: Boolean,
                          val emailNotification: Boolean,
                          val pushNotification: Boolean
)
