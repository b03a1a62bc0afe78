/*
 * Settings screen that loads the user's own profile from DataManager, shows its push, email and
 * Facebook flags on three switches, and saves each switch change back into that profile. onCreate
 * fills the switches before it attaches their listeners, so the first load does not trigger saves
 * or server calls. Each edit follows the same order: take a backup with startOwnProfileEditing,
 * change the cached profile in place, then pass both to saveOwnProfile. Facebook linking runs
 * through a CallbackManager: login results come back in onActivityResult and are passed on to the
 * callback registered in setupFacebookApi.
 */
package net.taltetix.app.activities

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import java.util.Arrays
import net.taltetix.app.R
import net.taltetix.app.core.AppManager
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.DataStorage
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.core.network.APICallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.models.RealmOwnMaleProfile
import net.taltetix.app.models.Token
import net.taltetix.app.services.FirebaseService

class SettingsActivity : AppCompatActivity() {
    /**
     * The own profile, read once in onCreate and changed in place by every switch handler; while
     * it is null, edits are skipped but saveOwnProfile is still called.
     */
    private var profile: RealmOwnMaleProfile? = null
    private val appManager = AppManager.getInstance(this)
    /**
     * Stays null until setupFacebookApi runs, so onActivityResult uses a safe call.
     */
    private var facebookManager: CallbackManager? = null
    /**
     * Holds the backup from the most recent startOwnProfileEditing; each edit overwrites it before
     * changing the profile.
     */
    private var backupProfile: RealmOwnMaleProfile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        profile = DataManager.getInstance().getOwnProfile()
        setupFacebookApi()
        setSettings()
        setListeners()
        // This runs after setListeners, so turning the push switch on here also fires its listener
        // if the switch was off. That listener saves again and reports the Firebase status.
        setNotificationsEnabledIfNeeded()
        val toolbar = findViewById<Toolbar>(R.id.settingsToolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = "Settings"
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp)
        }
    }

    override
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Passes the result to the Facebook SDK so the login started in connectFacebookAccount
        // reaches the callback registered in setupFacebookApi.
        facebookManager?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override
    fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        // Returns true for every item, so no menu item falls through to the default handling.
        return true
    }

    private fun setNotificationsEnabledIfNeeded() {
        // A caller can open this screen with PUSH set to true to turn push on right away; if the
        // extra is missing, nothing changes.
        val enablePush = intent.getBooleanExtra("PUSH", false)
        if (enablePush) {
            setPushNotificationOption(enablePush)
            val pushSwitch = findViewById<Switch>(R.id.pushNotificationSwitch)
            pushSwitch.isChecked = true
        }
    }

    private fun setListeners() {
        findViewById<TextView>(R.id.purchaseCoinsTextView).setOnClickListener { appManager.startPurchaseCoinsActivity() }
        findViewById<TextView>(R.id.pricesTextView).setOnClickListener { appManager.startPriceActivity() }
        findViewById<TextView>(R.id.blockedTextView).setOnClickListener { showBlockedUsers() }
        findViewById<TextView>(R.id.termsTextView).setOnClickListener { appManager.startTermsActivity() }
        findViewById<TextView>(R.id.aboutTextView).setOnClickListener { appManager.startAboutActivity() }
        findViewById<TextView>(R.id.imbraTextView).setOnClickListener { appManager.startIMBRAActivity() }
        findViewById<TextView>(R.id.contactTextView).setOnClickListener { appManager.startContactUsActivity() }
        findViewById<TextView>(R.id.changePasswordTextView).setOnClickListener { appManager.startResetPasswordActivity() }
        findViewById<Button>(R.id.logoutButton).setOnClickListener {
            // Logout is left to the caller: this screen only returns RESULT_OK and closes.
            this.setResult(AppCompatActivity.RESULT_OK)
            finish()
        }
        findViewById<Switch>(R.id.pushNotificationSwitch)
                .setOnCheckedChangeListener {
                    _, isChecked ->
                    setPushNotificationOption(isChecked)
                    reportStatusForFirebaseNotifications(isChecked)
                }
        findViewById<Switch>(R.id.emailNotificationSwitch)
                .setOnCheckedChangeListener {
                    _, isChecked -> setEmailNotificationOption(isChecked)
                }
        findViewById<Switch>(R.id.connectFacebookSwitch)
                .setOnCheckedChangeListener {
                    _, isChecked -> connectFacebookAccount(isChecked)
                }
    }

    private fun getNotificationToken() {
        val service = FirebaseService()
        service.getNotificationToken()
    }

    /**
     * Turning push on asks for a token and then reads the stored one, and reports it only if it is
     * non-null and non-empty. Turning it off reports a null push id.
     */
    private fun reportStatusForFirebaseNotifications(enableNotifications: Boolean) {
        if (enableNotifications) {
            getNotificationToken()
            val firebaseToken = DataStorage.getFirebaseToken()
            if (firebaseToken != null && firebaseToken.isNotEmpty()) {
                DataManager.getInstance().reportStatus(ServerAPI.UserStatusEnum.Status_PUSHID, firebaseToken)
            }
        } else {
            DataManager.getInstance().reportStatus(ServerAPI.UserStatusEnum.Status_PUSHID, null)
        }
    }

    private fun setPushNotificationOption(enable: Boolean) {
        // The backup is taken before the profile changes, so saveOwnProfile gets the state from
        // before and after the edit.
        backupProfile = DataManager.getInstance().startOwnProfileEditing()
        profile?.pushNotifications = enable
        DataManager.getInstance(this).saveOwnProfile(profile, backupProfile)
    }

    private fun setEmailNotificationOption(enable: Boolean) {
        backupProfile = DataManager.getInstance().startOwnProfileEditing()
        profile?.emailNotifications = enable
        DataManager.getInstance(this).saveOwnProfile(profile, backupProfile)
    }

    private fun connectFacebookAccount(connect: Boolean) {
        // The local Facebook flag is stored at once, before the login or detach call returns.
        DataStorage.setFacebookConnection(connect)
        if (connect) {
            // Asks only for public_profile; the result arrives through onActivityResult and then
            // the registered callback.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"))
        } else {
            detachFacebook()
        }
    }

    private fun attachFacebook(result: LoginResult) {
        // Sends the token and user id from the Facebook login result to the server.
        ServerAPI.shared.attachFacebook(result.accessToken.token, result.accessToken.userId, object : APICallback<Token> {
            override fun onSuccess(data: Token?) {
            }

            override fun onFailure(code: Int, message: String?) {
            }
        })
    }

    private fun detachFacebook() {
        ServerAPI.shared.detachFacebook(object : APICallback<Any> {
            // The profile flag is cleared only after the server confirms the detach.
            override fun onSuccess(data: Any?) {
                 backupProfile = DataManager.getInstance().startOwnProfileEditing()
                 profile?.isFacebookConnected = false
                 DataManager.getInstance(this@SettingsActivity).saveOwnProfile(profile, backupProfile)
            }

            override fun onFailure(code: Int, message: String?) {
                // On failure the profile keeps isFacebookConnected, although the stored connection
                // flag was already set to false.
                NotificationsManager.showErrorNotification(code, message, this@SettingsActivity)
            }
        })
    }

    private fun showBlockedUsers() {
        AppManager.getInstance(this).startBlockedUsersActivity()
    }

    private fun logOut() {

        // Clears local preferences and Realm data before the server logout request, without
        // waiting for its reply.
        DataStorage.clearPreferences()
        DataManager.getInstance().deleteAllDataFromRealm()
        ServerAPI.shared.logout(object : APICallback<Any> {
            override fun onSuccess(data: Any?) {
            }

            override fun onFailure(code: Int, message: String?) {
            }
        })

        appManager.startAuthActivity()
        // cancel notifications
        NotificationsManager.cancelChatNotifications()
        // Chat notifications are cancelled first, then every notification this app posted.
        cancelAllNotification()
    }

    private fun cancelAllNotification() {
        val notificationManager: NotificationManager
                = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }

    private fun setSettings() {
        // With no profile, each switch keeps the state set in the layout.
        if (profile != null) {
            val pushSwitch = findViewById<Switch>(R.id.pushNotificationSwitch)
            pushSwitch.isChecked = profile!!.pushNotifications

            val emailSwitch = findViewById<Switch>(R.id.emailNotificationSwitch)
            emailSwitch.isChecked = profile!!.emailNotifications

            val facebookSwitch = findViewById<Switch>(R.id.connectFacebookSwitch)
            facebookSwitch.isChecked = profile!!.isFacebookConnected
        }
    }

    private fun setupFacebookApi() {
        facebookManager = CallbackManager.Factory.create()
        // On login success the result goes to attachFacebook; cancel and error do nothing, so the
        // switch stays on.
        LoginManager.getInstance().registerCallback(facebookManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                if (result != null) {
                    attachFacebook(result)
                }
            }

            override fun onCancel() {
            }

            override fun onError(error: FacebookException) {
            }
        })
    }
}
