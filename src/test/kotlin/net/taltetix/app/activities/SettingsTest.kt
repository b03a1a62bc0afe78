/*
 * Exercises the settings screen reached from the main screen's drawer: its switches, the rows that
 * start other screens, logout, Facebook linking and a refused password change. openSettings
 * launches signed in, backs out of the card screen, and waits until the drawer header shows id 1
 * so the own profile is in. Only then does it open Settings, and every test starts there. Saves
 * reach the service asynchronously, so checks read the server's account 1 through the john getter
 * and wait with host.until.
 */
package net.taltetix.app.activities

import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.facebook.login.LoginMethodHandler
import com.google.android.material.navigation.NavigationView
import net.taltetix.app.Host
import net.taltetix.app.R
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.DataStorage
import net.taltetix.app.services.FirebaseService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Settings, opened from the main screen's drawer by a returning user. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var host: Host
    private val john get() = host.server.state.account(1)!!

    @Before fun start() { host = Host() }
    @After fun stop() = host.shutdown()

    /** From the app's start: the cards screen, back to the main screen, its drawer, Settings. */
    private fun openSettings(): SettingsActivity {
        // A signed-in launch lands on the card screen, and backing out of it leads to the main
        // screen.
        host.signedIn().launch().until { top is SweetOrHotActivity }.top!!.onBackPressed()
        val main = host.pump().top(MainActivity::class.java)
        val nav = main.findViewById<NavigationView>(R.id.nav_view)
        // Waiting for the own profile makes the switches show the service's values rather than
        // defaults.
        host.until { nav.getHeaderView(0).findViewById<TextView>(R.id.drawer_id).text == "1" }
        // The home button opens the drawer before the Settings item is picked.
        shadowOf(main).clickMenuItem(android.R.id.home)
        nav.menu.performIdentifierAction(R.id.drawer_settings, 0)
        return host.pump().top(SettingsActivity::class.java)
    }

    private fun SettingsActivity.switch(id: Int) = findViewById<Switch>(id)

    /** The start this screen made last, taken before the host would open it. */
    private fun SettingsActivity.started() = shadowOf(this).nextStartedActivityForResult.also { shadowOf(host.app).nextStartedActivity }

    @Test fun switchesShowTheProfileAndSavePushWithTheStoredTokenAndEmail() {
        // With email notifications off on the service, push on and no Facebook link, the switches
        // read true, false, false.
        john.emailNotifications = false
        // Turning push back on reports this locally stored token.
        DataStorage.putFirebaseToken("tokA")
        val settings = openSettings()
        val push = settings.switch(R.id.pushNotificationSwitch)
        val email = settings.switch(R.id.emailNotificationSwitch)
        assertEquals(listOf(true, false, false), listOf(push, email, settings.switch(R.id.connectFacebookSwitch)).map { it.isChecked })

        push.performClick()
        // Turning push off also clears the push id on the service.
        host.until { !john.pushNotifications && john.pushId == null }
        push.performClick()
        host.until { john.pushNotifications && john.pushId == "tokA" }
        // Each edit sends the whole profile: one at a time, as a user's taps come.
        email.performClick()
        host.until { john.emailNotifications }
    }

    @Test fun rowsOpenTheirScreensAndLogoutSignsOut() {
        val settings = openSettings()
        val rows = listOf(R.id.purchaseCoinsTextView, R.id.blockedTextView, R.id.termsTextView, R.id.aboutTextView,
            R.id.imbraTextView, R.id.contactTextView, R.id.changePasswordTextView)
        val opened = rows.map { id ->
            settings.findViewById<View>(id).performClick()
            // Each start is named by its class's short name plus any TYPE extra, so the three rich
            // text rows show as TERMS, ABOUT and IMBRA.
            settings.started().intent.let { it.component!!.shortClassName.substringAfterLast('.') + (it.getStringExtra("TYPE") ?: "") }
        }
        assertEquals(listOf("PurchaseCoinsActivity", "BlockedUsersActivity", "RichTextActivityTERMS", "RichTextActivityABOUT",
            "RichTextActivityIMBRA", "ContactUsActivity", "ResetPasswordActivity"), opened)

        // Logout returns to AuthActivity and empties the stored token. The session is removed on
        // the service later, so that is awaited.
        settings.findViewById<View>(R.id.logoutButton).performClick()
        host.pump().top(AuthActivity::class.java)
        assertEquals("", DataStorage.token)
        host.until { synchronized(server.state) { server.state.sessions.isEmpty() } }
    }

    @Test fun facebookSwitchLinksThroughTheSdkLoginAndUnlinks() {
        val settings = openSettings()
        val facebook = settings.switch(R.id.connectFacebookSwitch)
        facebook.performClick()
        val login = settings.started()
        // Turning the switch on starts the Facebook SDK's own login activity.
        assertEquals(FacebookActivity::class.java.name, login.intent.component!!.className)

        // The web login's answer, made into the result the SDK's login screen hands back.
        val request = login.intent.getBundleExtra(LoginFragment.REQUEST_KEY)!!.getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
        // signed_request is a signature part and a base64url JSON payload joined by a dot. The SDK
        // reads the user id, 4242, from the payload.
        val signed = "sig." + Base64.encodeToString("""{"user_id":"4242"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        // An expires_in of 5184000 seconds is 60 days.
        val web = android.os.Bundle().apply { putString("access_token", "fb-token"); putString("expires_in", "5184000"); putString("signed_request", signed) }
        val token = LoginMethodHandler.createAccessTokenFromWebBundle(request.permissions, web, AccessTokenSource.WEB_VIEW, request.applicationId)!!
        // The extra uses the key that the SDK's login screen puts its result under, so the
        // settings screen reads it as the SDK's reply.
        val result = Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token))
        // The result is delivered as the answer to the very intent the switch started.
        shadowOf(settings).receiveResult(login.intent, Activity.RESULT_OK, result)
        host.until { john.facebookId == "4242" }
        assertTrue(facebook.isChecked)

        facebook.performClick()
        // Unlinking clears the id on the service and the local profile's flag, and afterwards the
        // stored connection flag is false.
        host.until { john.facebookId == null && !DataManager.getInstance().getOwnProfile().isFacebookConnected }
        assertFalse(DataStorage.facebookConnection)
    }

    @Test fun switchingPushOnReportsATokenRefreshedSinceLaunch() {
        // A stale id on the service shows that the later report comes from the refreshed token,
        // not a leftover.
        john.pushId = "old"
        val push = openSettings().switch(R.id.pushNotificationSwitch)
        push.performClick()
        host.until { !john.pushNotifications && john.pushId == null }
        // The token is refreshed while Settings is open, after launch has already done its report.
        Robolectric.buildService(FirebaseService::class.java).create().get().onNewToken("tokB")
        push.performClick()
        host.until { john.pushNotifications && john.pushId == "tokB" }
        // The refreshed token also becomes the stored token.
        assertEquals("tokB", DataStorage.getFirebaseToken())
    }

    @Test fun aRefusedPasswordChangeShowsTheServiceMessageInAToast() {
        openSettings().findViewById<View>(R.id.changePasswordTextView).performClick()
        val change = host.pump().top(ResetPasswordActivity::class.java)
        change.findViewById<EditText>(R.id.currentPassEditText).setText("wrong1")
        change.findViewById<EditText>(R.id.newPassEditText).setText("newpass1")
        change.findViewById<EditText>(R.id.newRetPassEditText).setText("newpass1")
        shadowOf(change).clickMenuItem(R.id.menu_ok)
        // The toast only comes after the service replies, so the test waits for any toast before
        // reading its text.
        host.until { ShadowToast.getLatestToast() != null }
        assertEquals("2004\nWrong password", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text).text.toString())
    }
}
