package net.taltetix.app.core

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import net.taltetix.app.Host
import net.taltetix.app.R
import net.taltetix.app.activities.AuthActivity
import net.taltetix.app.activities.InboxActivity
import net.taltetix.app.activities.MainActivity
import net.taltetix.app.activities.PurchaseCoinsActivity
import net.taltetix.app.activities.ResetPasswordActivity
import net.taltetix.app.activities.SettingsActivity
import net.taltetix.app.activities.SweetOrHotActivity
import net.taltetix.app.services.FirebaseService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What the user is shown when the service answers with an error. */
@RunWith(RobolectricTestRunner::class)
class NotificationsManagerTest {
    private lateinit var host: Host

    @Before fun start() { host = Host() }
    @After fun stop() = host.shutdown()

    private fun shownTexts() = ShadowDialog.getShownDialogs().filter { it.isShowing }
        .map { it.findViewById<TextView>(R.id.prompt_description).text.toString() }

    private fun toMain(): MainActivity {
        host.top(SweetOrHotActivity::class.java).onBackPressed()
        return host.pump().top(MainActivity::class.java)
    }

    @Test fun anExpiredSessionShowsItsMessageThenTheSignInScreen() {
        host.signedIn().launch().until { top is SweetOrHotActivity }
        synchronized(host.server.state) { host.server.state.sessions.clear() }
        toMain()
        host.until { "Your session has expired. Please log in again." in shownTexts() }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        host.pump().top(AuthActivity::class.java)
    }

    @Test fun readingAPaidLetterWithoutCoinsOffersThePurchase() {
        host.signedIn("peter@example.com").launch().until { top is SweetOrHotActivity }
        val message = RemoteMessage.Builder("0@fcm.googleapis.com").setData(mapOf("uid" to "102", "type" to "letter",
            "gcm.n.e" to "1", "gcm.n.title" to "Beata", "gcm.n.body" to "Peter, I read your profile twice.")).build()
        Robolectric.buildService(FirebaseService::class.java).create().get().onMessageReceived(message)
        shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification("push-notification", 102).contentIntent.send()
        val inbox = host.pump().top(InboxActivity::class.java)
        host.until { inbox.findViewById<View>(R.id.readLetterButton)?.visibility == View.VISIBLE }
        inbox.findViewById<View>(R.id.readLetterButton).performClick()
        host.until { "Not enough coins. Please purchase more coins." in shownTexts() }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.purchase_coins_button).performClick()
        host.pump().top(PurchaseCoinsActivity::class.java)
    }

    @Test fun otherServiceErrorsShowTheirToasts() {
        host.signedIn().launch().until { top is SweetOrHotActivity }
        val main = toMain()
        val nav = main.findViewById<NavigationView>(R.id.nav_view)
        host.until { nav.getHeaderView(0).findViewById<TextView>(R.id.drawer_id).text == "1" }
        shadowOf(main).clickMenuItem(android.R.id.home)
        nav.menu.performIdentifierAction(R.id.drawer_settings, 0)
        host.pump().top(SettingsActivity::class.java).findViewById<View>(R.id.changePasswordTextView).performClick()
        val change = host.pump().top(ResetPasswordActivity::class.java)
        change.findViewById<EditText>(R.id.currentPassEditText).setText("wrong1")
        change.findViewById<EditText>(R.id.newPassEditText).setText("newpass1")
        change.findViewById<EditText>(R.id.newRetPassEditText).setText("newpass1")
        shadowOf(change).clickMenuItem(R.id.menu_ok)
        host.until { ShadowToast.getLatestToast() != null }
        assertEquals("2004\nWrong password", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text).text.toString())
    }
}
