/*
 * Decides at start whether a stored session can be reused. With a saved token that has not
 * expired, it sets up the API client and loads the user's own profile. With no token, an expired
 * one, or any failure, it opens AuthActivity instead. A loaded profile starts the notifications
 * manager, syncs the push token when the profile has push notifications on, and then opens
 * SweetOrHotActivity. The token and its expiry are read from storage once, when the activity
 * object is built.
 */
package net.taltetix.app.activities

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import net.taltetix.app.R
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.DataStorage
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.core.network.APICallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.models.RealmOwnMaleProfile
import net.taltetix.app.models.Token
import net.taltetix.app.services.FirebaseService

class LaunchActivity : AppCompatActivity(){

    /**
     * Compared with System.currentTimeMillis, so this holds a millisecond timestamp; it is read at
     * construction, before onCreate runs.
     */
    val expires: Long = DataStorage.getTokenExpires()
    val token: String? = DataStorage.token

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_launch)

        checkToken()
    }

    private fun checkToken() {
        // The token is kept while its expiry is now or later. An expiry 5000 ms ahead gives 5000
        // >= 0 and goes on; 1 ms past gives -1 and opens sign-in.
        if (token != null && expires - System.currentTimeMillis() >= 0) {
            ServerAPI.shared.initialize(Token(token, expires))
            checkForCorrectness()
        } else {
            startAuthActivity()
        }
    }

    private fun checkForCorrectness() {
        ServerAPI.shared.getOwnProfile(object : APICallback<RealmOwnMaleProfile?> {
            override fun onFailure(code: Int, message: String?) {
                startAuthActivity()
            }

            override fun onSuccess(data: RealmOwnMaleProfile?) {
                // A successful call that returns no profile is handled like a failure.
                if (data != null) {
                    NotificationsManager.initNotificationsManager()
                    if (data.pushNotifications) {
                        checkFirebaseToken()
                    }
                    // Opened right after checkFirebaseToken returns, without waiting for any
                    // report to the server.
                    startMainActivity()
                } else {
                    startAuthActivity()
                }
            }
        })
    }

    private fun checkFirebaseToken() {
        // Asks for a token first, then compares the two stored values.
        getFirebaseToken()
        updateFirebaseTokenIfNeeded(DataStorage.getRefreshedFirebaseToken(), DataStorage.getFirebaseToken())
    }

    private fun getFirebaseToken() {
        FirebaseService().getNotificationToken()
    }

    // Reports the longer of the two differing tokens to the server and stores it
    private fun updateFirebaseTokenIfNeeded(refreshedFirebaseToken: String?, currentFirebaseToken: String?) {
        // Nothing happens if either value is null or both are equal. With refreshed length 12 and
        // current length 10, refreshed is reported and stored as the current token. With 10
        // against 12, current is reported and stored as the refreshed token. Either way the stored
        // pair then matches. Equal lengths that differ take the first branch.
        if (refreshedFirebaseToken != currentFirebaseToken && refreshedFirebaseToken != null && currentFirebaseToken != null) {
            if (refreshedFirebaseToken.length >= currentFirebaseToken.length) {
                if (refreshedFirebaseToken.isNotEmpty()){
                    DataManager.getInstance().reportStatus(ServerAPI.UserStatusEnum.Status_PUSHID, refreshedFirebaseToken)
                    DataStorage.putFirebaseToken(refreshedFirebaseToken)
                }
            } else {
                if (refreshedFirebaseToken.length < currentFirebaseToken.length && currentFirebaseToken.isNotEmpty()) {
                    DataManager.getInstance().reportStatus(ServerAPI.UserStatusEnum.Status_PUSHID, currentFirebaseToken)
                    DataStorage.putRefreshedFirebaseToken(currentFirebaseToken)
                }
            }
        }
    }

    private fun startMainActivity() {
        val mainIntent = Intent(this@LaunchActivity, SweetOrHotActivity::class.java)
        startActivity(mainIntent)
    }

    private fun startAuthActivity() {
        val authIntent = Intent(this@LaunchActivity, AuthActivity::class.java)
        startActivity(authIntent)
    }
}
