/*
 * Extension helpers that turn model objects into request maps, display strings and photo URLs.
 * Criteria.map builds a search-filter map that leaves out default values. The top-level getAge
 * computes whole years from a slash-separated birthday string. It backs the age accessors, and
 * through them shortDescription. The enum value properties map each constant to a fixed string.
 */
package net.taltetix.app.extensions

import java.util.Calendar
import net.taltetix.app.core.MessageType
import net.taltetix.app.models.BriefUser
import net.taltetix.app.models.Criteria
import net.taltetix.app.models.Letter
import net.taltetix.app.models.PhotoItem
import net.taltetix.app.models.PhotoType
import net.taltetix.app.models.RealmBriefUser
import net.taltetix.app.models.RealmFemaleProfile
import net.taltetix.app.models.RealmOwnMaleProfile
import net.taltetix.app.models.SweetOrHotGirl
import net.taltetix.app.models.UploadType

/**
 * Only filters that differ from their defaults enter the map: a null or empty name, an "Any"
 * selection and a false or null flag are all skipped.
 */
fun Criteria.map(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    if (nameOrId != null && nameOrId != "") map["nameOrId"] = nameOrId
    if (zodiac != null && zodiac != "Any") map["zodiac"] = zodiac
    if (english != null && english != "Any") map["english"] = english
    if (isOnline == true) map["isOnline"] = isOnline
    if (isStreaming == true) map["isStreaming"] = isStreaming
    if (hasChildren == true) map["hasChildren"] = hasChildren
    if (isFavorite == true) map["isFavorite"] = isFavorite
    // The full 18..100 range counts as no age filter, so both bounds are left out. If only one
    // bound differs, both are sent; for example, minAge 18 with maxAge 40 adds both keys.
    if (minAge == 18 && maxAge == 100) return map
    if (minAge != null) map["minAge"] = minAge
    if (maxAge != null) map["maxAge"] = maxAge
    return map
}

/**
 * Expects year/month/day with a 1-based month, and an empty string gives 0. For example, for a
 * birthday in month 6 on day 15, checked on day 10 of month 6, the months match and 10 < 15, so
 * the plain year difference is reduced by one.
 */
fun getAge(birthday: String): Int {
    var age = 0
    if (birthday == "") return age
    val birthDayArray = birthday.split("/")
    val today = Calendar.getInstance()
    val yearNow = today.get(Calendar.YEAR)
    val monthNow = today.get(Calendar.MONTH)
    val dayNow = today.get(Calendar.DAY_OF_MONTH)
    age = yearNow - Integer.parseInt(birthDayArray[0])
    // Calendar.MONTH is 0-based, hence the +1 before comparing with the parsed month.
    if (monthNow + 1 < Integer.parseInt(birthDayArray[1])) age--
    else if (monthNow + 1 == Integer.parseInt(birthDayArray[1])) {
        if (dayNow < Integer.parseInt(birthDayArray[2])) age--
    }
    return age
}


/**
 * The photos key is added only when photos is non-null, and lastName only when it is not empty.
 * emailNotifications and isFacebookConnected are sent as strings, while pushNotifications keeps
 * its own type.
 */
fun RealmOwnMaleProfile.getMutableFieldsMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()

    map["profilePhoto"] = profilePhoto.toString()
    map["firstName"] = firstName
    map["occupation"] = occupation
    map["isChating"] = isChating
    map["isStreaming"] = isStreaming
    map["birthday"] = birthday
    map["country"] = country
    map["character"] = character
    map["emailNotifications"] = emailNotifications.toString()
    map["pushNotifications"] = pushNotifications
    map["isFacebookConnected"] = isFacebookConnected.toString()

    photos?.let {
        map["photos"] = it.toArray()
    }

    if (lastName != "") {
        map["lastName"] = lastName
    }

    return map
}


fun RealmBriefUser.getSmallProfilePhoto(): String {
        return PhotoType.womanSmall.url(profilePhoto)
    }

val BriefUser.largeProfilePhoto: String
    get() {
        return PhotoType.womanLarge.url(profilePhoto)
    }

fun SweetOrHotGirl.getSweetOrHotGirlPhoto(): String {
        return PhotoType.womanLarge.url(photoId)
    }

/**
 * Spaces are removed from the country only in the city-and-country form; the country-only fallback
 * keeps them.
 */
fun RealmBriefUser.getAddress(): String {
        // With no city this falls back to the country, then to "Unknown"; with no country the city
        // shows alone.
        return if (city != null) listOfNotNull(country?.replace(" ", ""), city).joinToString(", ")
        else country ?: "Unknown"
    }

fun RealmBriefUser.getAge(): Int = getAge(birthday)

val RealmFemaleProfile.age: Int
    get() = getAge(birthday)

/**
 * An age of 0, which an empty birthday gives, yields an empty description.
 */
val RealmFemaleProfile.shortDescription: String
    get() {
        if (age != 0) return "$age years, $city, $country"
        return ""
    }

val UploadType.value: String
    get() {
        return when (this) {
            UploadType.manPhoto -> "PHOTO_MAN"
            UploadType.attachment -> "ORDINARY"
            UploadType.attachmentAdmin -> "ADMIN"
        }
    }

val MessageType.value: String
    get() {
        return when (this) {
            MessageType.typeIncoming -> "incomingCellId"
            MessageType.typeOutgoing -> "outgoingCellId"
            MessageType.typeSystem -> "systemCellId"
        }
    }

fun PhotoItem.getPhotoURL(): String {
        return type.url(id)
    }

/**
 * Drops the last three characters when the string is longer than three; for example, a
 * 19-character value returns its first 16.
 */
fun Letter.getFormattedDate(): String {
    if (sentDate.length > 3) return sentDate.substring(0, sentDate.length - 3)
    return sentDate
}
