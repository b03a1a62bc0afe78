/*
 * Stores session and settings values in one private SharedPreferences file. init must be called
 * with a context before any other member is used; otherwise the lateinit fields throw
 * UninitializedPropertyAccessException. Typed private helpers do the writes, and reads fall back
 * to fixed defaults for keys that were never written.
 */
package net.taltetix.app.core

import android.content.Context
import android.content.SharedPreferences
import net.taltetix.app.consts.StorageConsts

object DataStorage {

    private val PREF_NAME = "DATING"

    private val BOOL_DEF = false

    /**
     * Defaults returned for missing keys: false for booleans, an empty string for strings and 0
     * for longs.
     */
    private val STRING_DEF = ""

    private val LONG_DEF: Long = 0

    private lateinit var context: Context

    private lateinit var preferences: SharedPreferences

    fun init(applicationContext: Context) {
        context = applicationContext

        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun putToken(token: String) {
        putString(StorageConsts.TOKEN, token)
    }

    fun putFirebaseToken(token: String) {
        putString(StorageConsts.FIREBASE_TOKEN, token)
    }

    fun putRefreshedFirebaseToken(token: String) {
        putString(StorageConsts.REFRESHED_FIREBASE_TOKEN, token)
    }

    fun setFacebookConnection(isConnected: Boolean) {
        putBoolean(StorageConsts.FACEBOOK_CONNECTION, isConnected)
    }

    fun putTokenExpires(expires: Long) {
        putLong(StorageConsts.EXPIRES, expires)
    }

    val facebookConnection: Boolean
        get() = preferences.getBoolean(StorageConsts.FACEBOOK_CONNECTION, BOOL_DEF)

    val token: String?
        get() = preferences.getString(StorageConsts.TOKEN, STRING_DEF)

    fun getFirebaseToken(): String? {
        return preferences.getString(StorageConsts.FIREBASE_TOKEN, STRING_DEF)
    }

    fun getRefreshedFirebaseToken(): String? {
        return preferences.getString(StorageConsts.REFRESHED_FIREBASE_TOKEN, STRING_DEF)
    }

    fun getTokenExpires(): Long {
        return preferences.getLong(StorageConsts.EXPIRES, LONG_DEF)
    }

    fun enablePushNotification(enabled: Boolean) {
        putBoolean(StorageConsts.PUSH_NOTIFICATION, enabled)
    }

    fun enableEmailNotification(enabled: Boolean) {
        putBoolean(StorageConsts.EMAIL_NOTIFICATION, enabled)
    }

    fun getPushNotificationState(): Boolean {
        return preferences.getBoolean(StorageConsts.PUSH_NOTIFICATION, BOOL_DEF)
    }

    fun getEmailNotificationState(): Boolean {
        return preferences.getBoolean(StorageConsts.EMAIL_NOTIFICATION, BOOL_DEF)
    }

    /**
     * Removes every key, so later reads return the defaults. apply() writes asynchronously, unlike
     * the commit() used by the put helpers.
     */
    fun clearPreferences() {
        preferences.edit().clear().apply()
    }

    /**
     * commit() writes synchronously on the calling thread, and its success result is ignored.
     */
    private fun putString(key: String, value: String) {
        val editor = preferences.edit()
        editor.putString(key, value)
        editor.commit()
    }

    private fun putLong(key: String, value: Long) {
        val editor = preferences.edit()
        editor.putLong(key, value)
        editor.commit()
    }

    private fun putBoolean(key: String, value: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(key, value)
        editor.commit()
    }
}
