/*
 * Holds a user's profile as read-only values, unlike the mutable Realm profile.
 */
package net.taltetix.app.models

/**
 * The last four parameters have defaults, so callers may omit them; photos may hold null entries.
 */
open class User(
        val id: Int,
        val firstName: String,
        val birthday: String,
        val country: String?,
        val city: String?,
        val profilePhoto: Int?,
        val isOnline: Boolean,
        val isChating: Boolean,
        val isStreaming: Boolean,
        val isFavorite: Boolean = false,
        val occupation: String? = null,
        val character: String? = null,
        val photos: Array<Int?>? = null
)
