/*
 * Tests the prompts shown when the service refuses a request, and the chat notification path when
 * a sender's photo fails to load. shownTexts reads prompt_description from every dialog still
 * showing, and tests wait until the expected message is among them. The third test makes two Lady
 * objects and closes them in a finally block, so a failed wait still closes them.
 */
package net.taltetix.app.core

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import net.taltetix.app.Host
import net.taltetix.app.R
import net.taltetix.app.activities.AuthActivity
import net.taltetix.app.activities.InboxActivity
import net.taltetix.app.activities.MainActivity
import net.taltetix.app.activities.PurchaseCoinsActivity
import net.taltetix.app.activities.SweetOrHotActivity
import net.taltetix.app.core.webrtc.Lady
import net.taltetix.app.core.webrtc.onMainScreen
import net.taltetix.app.services.FirebaseService
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the user is shown when a background fetch or a paid read is refused: sign-in again, or buy coins. */
@RunWith(RobolectricTestRunner::class)
class NotificationsManagerTest {
    private lateinit var host: Host

    @Before fun start() { host = Host() }
    @After fun stop() = host.shutdown()

    private fun shownTexts() = ShadowDialog.getShownDialogs().filter { it.isShowing }
        .map { it.findViewById<TextView>(R.id.prompt_description).text.toString() }


    @Test fun anExpiredSessionShowsItsMessageThenTheSignInScreen() {
        host.signedIn().launch().until { top is SweetOrHotActivity }
        // Clearing every session on the service makes the next request that needs one fail.
        synchronized(host.server.state) { host.server.state.sessions.clear() }
        host.top!!.onBackPressed()
        host.pump().top(MainActivity::class.java)
        host.until { "Your session has expired. Please log in again." in shownTexts() }
        // Three seconds on the main looper let the prompt's delay run out before the sign-in
        // screen is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        host.pump().top(AuthActivity::class.java)
    }

    @Test fun readingAPaidLetterWithoutCoinsOffersThePurchase() {
        host.signedIn("peter@example.com").launch().until { top is SweetOrHotActivity }
        // Keys starting gcm.n. carry the notification's flag, title and body inside the
        // RemoteMessage data, next to the app's own uid and type.
        val message = RemoteMessage.Builder("0@fcm.googleapis.com").setData(mapOf("uid" to "102", "type" to "letter",
            "gcm.n.e" to "1", "gcm.n.title" to "Beata", "gcm.n.body" to "Peter, I read your profile twice.")).build()
        Robolectric.buildService(FirebaseService::class.java).create().get().onMessageReceived(message)
        // The notification is posted with tag push-notification and id 102, the sender's uid, and
        // sending its content intent stands for the user's tap.
        shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification("push-notification", 102).contentIntent.send()
        val inbox = host.pump().top(InboxActivity::class.java)
        // The read button is waited for because it becomes visible only after the letter loads.
        host.until { inbox.findViewById<View>(R.id.readLetterButton)?.visibility == View.VISIBLE }
        inbox.findViewById<View>(R.id.readLetterButton).performClick()
        // For this account the paid read is refused, and the coins prompt offers a purchase.
        host.until { "Not enough coins. Please purchase more coins." in shownTexts() }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.purchase_coins_button).performClick()
        host.pump().top(PurchaseCoinsActivity::class.java)
    }

    @Test fun aChatNoticeWhosePhotoFailsIsShownAndTheNextFollows() {
        synchronized(host.server.state) { host.server.state.lady(101)!!.profilePhoto = -2 } // an id the photo service doesn't hold
        val ladies = listOf(Lady(host, 101), Lady(host, 103))
        try {
            host.onMainScreen()
            val notices = shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            // Inflates the one posted notification's custom view to read its message text. It
            // gives null while none, or more than one, is posted.
            fun shown() = notices.allNotifications.singleOrNull()?.contentView?.apply(host.app, FrameLayout(host.app))
                ?.findViewById<TextView>(R.id.messageEditText)?.text?.toString()
            ladies[0].send("sendPrivateMessage", 1, "Hello John")
            // The first notice is shown even though its photo fails.
            host.over { shown() == "Hello John" }
            ladies[1].send("sendPrivateMessage", 1, "Hi, it's Maria")
            // Each round advances the main looper one second, so the second notice gets its turn
            // after the first.
            host.until { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); shown() == "Hi, it's Maria" }
        } finally { ladies.forEach { it.close() } }
    }
}
