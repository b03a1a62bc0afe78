/*
 * Key names under which DataStorage saves the token, its expiry, the Facebook flag, the
 * notification switches and both Firebase tokens.
 */
package net.taltetix.app.consts

class StorageConsts {
    companion object {
        const val TOKEN = "TOKEN"
        const val FACEBOOK_CONNECTION = "FACEBOOK_CONNECTION"
        const val PUSH_NOTIFICATION = "PUSH_NOTIFICATION"
        const val EMAIL_NOTIFICATION = "EMAIL_NOTIFICATION"
        const val EXPIRES = "EXPIRES"
        const val FIREBASE_TOKEN = "FIREBASE_TOKEN"
        const val REFRESHED_FIREBASE_TOKEN = "REFRESHED_FIREBASE_TOKEN"
    }
}
