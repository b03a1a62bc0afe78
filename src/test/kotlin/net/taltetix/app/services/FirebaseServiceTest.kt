/*
 * Builds RemoteMessage objects by hand and passes them straight to
 * FirebaseService.onMessageReceived, then checks the notifications recorded by Robolectric's
 * NotificationManager shadow. A complete letter push must post a notice tagged push-notification,
 * with the sender's uid as its id. Its intent must open InboxActivity for that uid. A push with a
 * missing field, an unknown type or a non-numeric uid must post nothing.
 */
package net.taltetix.app.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import net.taltetix.app.Host
import net.taltetix.app.activities.InboxActivity
import net.taltetix.app.activities.SweetOrHotActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A pushed letter notice, handed to the app's messaging service as FCM hands it. */
@RunWith(RobolectricTestRunner::class)
class FirebaseServiceTest {
    private lateinit var host: Host
    /**
     * A getter, so each use reads the shadow of the current Host's notification manager.
     */
    private val notices get() = shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before fun start() { host = Host() }
    @After fun stop() = host.shutdown()

    /** The message as FCM builds it from the push: data keys, and the notice's title and body. */
    private fun push(vararg fields: Pair<String, String>) {
        // gcm.n.e set to 1, with title and body under gcm.n. keys, makes the message carry a
        // notification part as FCM builds it. Every other key stays plain data, and later pairs
        // replace earlier ones with the same key.
        val message = RemoteMessage.Builder("0@fcm.googleapis.com").setData(mapOf("gcm.n.e" to "1") + fields.map { (k, v) ->
            (if (k == "title" || k == "body") "gcm.n.$k" else k) to v }).build()
        // A new service instance handles each push, so no state carries over from one push to the
        // next.
        Robolectric.buildService(FirebaseService::class.java).create().get().onMessageReceived(message)
    }

    private val letter = arrayOf("uid" to "102", "type" to "letter", "title" to "Beata", "body" to "Peter, write me about your day!")

    @Test fun aLetterNoticeShowsHerNameAndTextAndOpensHerLetters() {
        // The user is signed in and the app runs until SweetOrHotActivity is on top, so the push
        // arrives while the app is past sign-in.
        host.signedIn("peter@example.com").launch().until { top is SweetOrHotActivity }
        push(*letter)
        // The notice is looked up by the tag push-notification and by id 102, the uid from the
        // push.
        val notice = notices.getNotification("push-notification", 102)
        assertEquals("Beata", notice.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Peter, write me about your day!", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        notice.contentIntent.send()
        // Sending the content intent and then pumping the looper must bring up InboxActivity with
        // the extra id 102.
        assertEquals(102, host.pump().top(InboxActivity::class.java).intent.getIntExtra("id", 0))
    }

    @Test fun aMessageMissingAFieldOrWithAnUnknownTypeOrUidIsDropped() {
        // Leaves out each of the four fields once, giving four pushes.
        for (missing in letter.indices) push(*letter.filterIndexed { i, _ -> i != missing }.toTypedArray())
        // The added pair replaces the letter type, and the next line replaces the uid the same
        // way.
        push(*letter, "type" to "gift")
        push(*letter, "uid" to "beata")
        // Six pushes in all, and none of them may post a notice.
        assertEquals(0, notices.allNotifications.size)
    }
}
