/*
 * Constant keys and values for intent extras. The RT_ values are passed under TYPE by AppManager
 * to select RichTextActivity content. Keys are case-sensitive, so FACEBOOK_USER_ID ("ID") and ID
 * ("id") are separate extras.
 */
package net.taltetix.app.consts

class IntentVar {
    companion object {
        const val NAME = "NAME"
        const val ID = "id"
        const val FAVORITE = "favorite"
        const val PHOTO_IDS = "PHOTO_IDS"
        const val INDEX = "INDEX"
        const val TYPE = "TYPE"
        const val URLS = "URLS"
        const val FACEBOOK_USER_ID = "ID"
        const val REGISTER = "REGISTER"
        const val REGISTER_API = "API"
        const val REGISTER_FACEBOOK = "FACEBOOK"
        const val PUSH_NOTIFICATIONS = "PUSH"
        const val RT_ABOUT = "ABOUT"
        const val RT_TERMS = "TERMS"
        const val RT_IMBRA = "IMBRA"
        const val PROFILE = "PROFILE"
        const val CRITERIA = "CRITERIA"
    }
}
