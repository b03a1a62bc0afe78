/*
 * Holds a full user profile with the same summary fields as BriefUser plus isChating, occupation,
 * character, photos, height and weight, and personal details. Only id, firstName, birthday,
 * occupation, character and photos are non-null, and photos may itself hold null entries.
 */
package net.taltetix.app.models

class FemaleProfile(
        val  id: Int,
        val  firstName: String,
        val  birthday: String,
        val  country: String?,
        val  city: String?,
        val  profilePhoto: Int?,
        val  isOnline: Boolean,
        val  isChating: Boolean,
        val  isStreaming: Boolean,
        val  isFavorite: Boolean,
        val  occupation: String,
        val  character: String,
        val  photos: Array<Int?>,
        val  height: Double?,
        val  weight: Double?,
        val  hairColor: String?,
        val  eyeColor: String?,
        val  education: String?,
        val  maritalStatus: String?,
        val  english: String?,
        val  otherLanguages: String?,
        val  children: String?,
        val  drinking: String?,
        val  smoking: String?,
        val  interests: String?,
        val  lookingFor: String?
)
