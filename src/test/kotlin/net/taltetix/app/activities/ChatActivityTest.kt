/*
 * Exercises the chat screen end to end: text messages, paid-chat start and stop, socket errors,
 * video in both directions, notices, and renderer cleanup. Each test builds a fresh Host, and the
 * assertions read its server state and chat connection directly. Lady peers come from lady(),
 * which records them so stop can close them. A lady acts with send, and await waits for the method
 * the app sends back. A test therefore sends, pumps or waits with until, and then asserts. Account
 * 1 is the app's own user throughout; it appears as toId and as the sender argument.
 */
package net.taltetix.app.activities

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import net.taltetix.app.Host
import net.taltetix.app.R
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.Status
import net.taltetix.app.core.webrtc.ChatManager
import net.taltetix.app.core.webrtc.Lady
import net.taltetix.app.core.webrtc.MessageIn
import net.taltetix.app.core.webrtc.args
import net.taltetix.app.core.webrtc.capturing
import net.taltetix.app.core.webrtc.rendering
import net.taltetix.app.core.webrtc.serverSends
import net.taltetix.app.core.webrtc.isConnected
import net.taltetix.app.core.webrtc.pool
import net.taltetix.app.core.webrtc.row
import net.taltetix.app.core.webrtc.sinks
import net.taltetix.app.core.webrtc.texts
import net.taltetix.app.core.webrtc.ServiceMessage
import net.taltetix.app.core.webrtc.chat
import net.taltetix.app.core.webrtc.onMainScreen
import net.taltetix.app.core.webrtc.openChat
import net.taltetix.app.core.webrtc.sinksOf
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private lateinit var host: Host
    /**
     * Every lady created in a test, kept so that stop can close each connection.
     */
    private val ladies = mutableListOf<Lady>()

    @Before fun start() { host = Host() }
    /**
     * Ladies are closed first, while the host they were built on is still running.
     */
    @After fun stop() { ladies.forEach { it.close() }; host.shutdown() }

    private fun lady(id: Int) = Lady(host, id).also { ladies += it }
    /**
     * Reads the stored conversation's status. The !! fails the test at once if there is no
     * conversation with that lady yet.
     */
    private fun status(ladyId: Int) = DataManager.getInstance().getConversation(ladyId)!!.getStatus()
    /**
     * Fills the message field and taps send, then pumps so the send handler and anything it posts
     * have run before the caller asserts.
     */
    private fun ChatActivity.write(text: String) {
        findViewById<EditText>(R.id.messageEditText).setText(text)
        findViewById<View>(R.id.sendButton).performClick()
        host.pump()
    }
    private fun ChatActivity.menuItem(id: Int) = findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)
    /**
     * Text of the latest toast's text view, or null when no toast was shown or the toast has no
     * such view.
     */
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.text)?.text?.toString()
    /**
     * Prompt text of the latest dialog; fails if no dialog has been shown.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog()!!.findViewById<TextView>(R.id.prompt_description).text.toString()

    /** Her video reaches the app: she answers the subscription with her offer, the app answers, ICE both ways. */
    private fun watch(lady: Lady, menuOwner: android.app.Activity) {
        shadowOf(menuOwner).clickMenuItem(R.id.menu_her_video)
        // Tapping her-video first asks the server to set up her publishing connection, addressed
        // to account 1.
        assertEquals("1", lady.await("initPeerConnectionPublish").getString("toId"))
        // A minimal SDP with one video line marked sendonly, so the app's answer has to come back
        // recvonly.
        val sdp = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\n" +
            "a=mid:0\r\na=sendonly\r\na=msid:her herVideo\r\na=rtpmap:96 VP8/90000\r\n"
        lady.send("offer", 1, JSONObject().put("type", "offer").put("sdp", sdp).toString())
        val answer = JSONObject(lady.await("answer").getString("message"))
        assertEquals("answer", answer.getString("type"))
        assertTrue(answer.getString("sdp").contains("a=recvonly"))
        // The app's own ICE candidate must name mid 0, the offer's only media line.
        assertEquals("0", JSONObject(lady.await("iceCandidatePublishClient").getString("message")).getString("sdpMid"))
        lady.send("iceCandidatePublishClient", 1, JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0)
            .put("candidate", "candidate:1 1 udp 2122260223 192.0.2.7 50000 typ host").toString())
        // Pumps so the app applies her candidate before the caller checks the video.
        host.pump()
    }

    @Test fun aTextChatStartsWhenTheLadyAnswersAndEndsFromTheMenu() {
        val elena = lady(104)
        host.onMainScreen()
        val chat = host.openChat(104)
        assertEquals("Elena", chat.supportActionBar!!.title)
        // A freshly opened chat holds only the welcome service line.
        assertEquals(listOf(ServiceMessage.WELCOME.message), texts(104))

        chat.write("Hello Elena")
        assertEquals(listOf("1", "Hello Elena"), args(elena.await("receivePrivateMessage")))
        // The server updates its state concurrently, so the contacts check reads it under the
        // state's lock.
        host.until { synchronized(host.server.state) { 104 in host.server.state.account(1)!!.contacts } } // the invite of an empty chat
        // A successful send clears the input field.
        assertEquals("", chat.findViewById<EditText>(R.id.messageEditText).text.toString())
        assertEquals("Hello Elena", texts(104).last())

        elena.send("sendPrivateMessage", 1, "Hi John!")
        host.until { texts(104).last() == "Hi John!" }
        // Index 2 in the traced list of welcome, "Hello Elena", START, "Hi John!": her reply
        // triggers the START line before her message.
        assertEquals(ServiceMessage.START.message, texts(104)[2])
        assertEquals(Status.text, status(104))
        // The paid chat's start shows in the own profile once the refreshed balance reads 98
        // coins.
        host.until { DataManager.getInstance().getOwnProfile().coins == 98 }

        // A stop from her side appends the STOP line and resets the status to none.
        elena.send("stopChat", 1)
        host.until { texts(104).last() == ServiceMessage.STOP.message }
        assertEquals(Status.none, status(104))

        // After a stop, a new exchange starts the paid chat again, so the status returns to text.
        chat.write("Are you there?")
        elena.send("sendPrivateMessage", 1, "Yes")
        host.until { status(104) == Status.text && texts(104).last() == "Yes" }
        // Ending from the menu sends paidChatStopped with her id and then the user's id. The chat
        // shows STOP at once, with no waiting.
        shadowOf(chat).clickMenuItem(R.id.menu_end)
        assertEquals(listOf("104", "1"), args(elena.await("paidChatStopped")))
        assertEquals(ServiceMessage.STOP.message, texts(104).last())
        assertEquals(Status.none, status(104))
    }

    /**
     * Signs in as another account. With no coins the send is refused before anything reaches the
     * chat, so only the welcome line remains.
     */
    @Test fun withoutCoinsTheMessageIsRefusedWithTheInsufficientFundsDialog() {
        host.onMainScreen("peter@example.com")
        val chat = host.openChat(101)
        chat.write("Hello")
        assertEquals(host.app.getString(R.string.insufficient_funds), dialogText())
        assertEquals(listOf(ServiceMessage.WELCOME.message), texts(101))
    }

    @Test fun anOfflineLadyOrALostConnectionRefuseTheMessage() {
        host.onMainScreen()
        // No Lady is connected for 103, so a send to her is answered with the offline toast.
        host.row(net.taltetix.app.adapters.listadapters.LivechatListAdapter::class.java, 103).performClick()
        val chat = host.pump().top(ChatActivity::class.java)
        chat.write("Hello")
        assertEquals("Lady is offline", toast())
        // The same user signs in to the chat from another device: the server drops this connection.
        lady(1)
        host.until { host.chat.getState() == ChatManager.ConnectionState.disconnected }
        chat.write("Hello")
        assertEquals("You're offline. Please try later", toast())
        // Neither refused message was added to the chat.
        assertEquals(listOf(ServiceMessage.WELCOME.message), texts(103))
    }

    @Test fun runningOutOfCoinsMidChatShowsTheNoCoinsDialogAndZeroesTheCoins() {
        val anna = lady(101)
        host.onMainScreen()
        val chat = host.openChat(101)
        chat.write("Hi Anna")
        anna.await("receivePrivateMessage")
        anna.send("sendPrivateMessage", 1, "Hi John")
        anna.await("paidChatStarted")
        host.until { DataManager.getInstance().getOwnProfile().coins == 98 } // the balance refreshed as the chat started
        synchronized(host.server.state) { host.server.state.account(1)!!.coins = 1 } // spent meanwhile on letters
        // With one coin left, this message stops the chat. The lady gets paidChatStopped, the app
        // shows the no-coins dialog, zeroes the local balance and drops its connection.
        chat.write("How are you?")
        assertEquals(listOf("101", "1"), args(anna.await("paidChatStopped")))
        host.until { ShadowDialog.getLatestDialog() != null }
        assertEquals(ServiceMessage.NO_COINS_ERROR.message, dialogText())
        assertEquals(0, DataManager.getInstance().getOwnProfile().coins)
        host.until { !host.isConnected(1) }
    }

    @Test fun theOtherSocketErrorsShowTheirDialogs() {
        host.onMainScreen()
        host.openChat(101)
        // Feeds a message straight into the chat manager, as if it came from the socket, and pumps
        // so any dialog is shown before the next assertion.
        fun receive(method: String, message: String) { host.chat.didReceive(MessageIn(method, "", message)); host.pump() }

        // Neither a plain text line nor a receivePrivateMessage without toId may drop the
        // connection.
        host.serverSends("Service restarts in 5 minutes")
        host.serverSends("{\"method\":\"receivePrivateMessage\",\"message\":\"[]\"}") // no toId
        host.pump()
        assertTrue(host.isConnected(1))

        // authError shows the session dialog but keeps the connection.
        receive("authError", "session expired")
        assertEquals(ServiceMessage.CHAT_SESSION_DISCONNECTED.message, dialogText())
        assertTrue(host.isConnected(1))

        // A PAYMENT_PROCESSING error shows its dialog and disconnects.
        receive("error", "[\"PAYMENT_PROCESSING\"]")
        assertEquals(ServiceMessage.PAYMENT_ERROR.message, dialogText())
        host.until { !host.isConnected(1) }

        // Reconnects by hand so the next error starts from a connected state.
        host.chat.connect()
        host.until { host.isConnected(1) }
        receive("error", "[\"ALREADY_CONNECTED\"]")
        assertEquals(ServiceMessage.RECONNECT_ERROR.message, dialogText())
        host.until { !host.isConnected(1) }
        // The reconnect button on the RECONNECT_ERROR dialog connects again.
        ShadowDialog.getLatestDialog()!!.findViewById<View>(R.id.reconnect_button).performClick()
        host.until { host.isConnected(1) }

        // An unknown error code disconnects but shows no new dialog, so the latest dialog is still
        // the one captured here.
        val shown = ShadowDialog.getLatestDialog()
        receive("error", "[\"SOMETHING_ELSE\"]")
        host.until { !host.isConnected(1) }
        assertTrue(shown === ShadowDialog.getLatestDialog())
    }

    @Test fun herVideoIsAnsweredThroughTheSocketAndDrawnInTheChat() {
        val anna = lady(101)
        // She starts publishing before the app signs in. The test then waits for the her-video
        // item to become enabled before watching.
        anna.send("startPublishStreamClient", 101)
        host.onMainScreen()
        val chat = host.openChat(101)
        host.until { chat.menuItem(R.id.menu_her_video).isEnabled }
        watch(anna, chat)
        val remote = chat.findViewById<View>(R.id.remote_gl_surface_view)
        // The remote surface becomes a sink of her track asynchronously, hence the wait.
        host.until { host.sinksOf(101).contains(remote) }
        assertEquals(View.VISIBLE, remote.visibility)
        // Watching her video sets the conversation status to video.
        assertEquals(Status.video, status(101))

        // A second tap unsubscribes: her track loses all sinks and the surface hides.
        shadowOf(chat).clickMenuItem(R.id.menu_her_video)
        host.pump()
        assertTrue(host.sinksOf(101).isEmpty())
        assertEquals(View.GONE, remote.visibility)
    }

    @Test fun myCameraIsPublishedToTheLadyWhoSubscribes() {
        val anna = lady(101)
        host.onMainScreen()
        val chat = host.openChat(101)
        shadowOf(chat).clickMenuItem(R.id.menu_your_video)
        // The first tap only requests the camera permission. No system dialog runs, so the test
        // grants the permission and replays the result by hand.
        val asked = shadowOf(chat).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions.single())
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        host.pump()
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.local_gl_surface_view).visibility)
        // The server counts account 1 as publishing once the camera stream is set up.
        host.until { synchronized(host.server.state) { host.server.state.chat.isPublishing(1) } }
        val camera = host.pool.videoCapturer!!
        // The pool's capturer must be running now and stopped after the stream closes.
        assertTrue(capturing(camera))

        // Her subscription makes the app send an offer marked sendrecv. She answers recvonly, and
        // the app then sends its ICE candidate with toId 1.
        anna.send("initSubscribeStream", 1)
        val offer = JSONObject(anna.await("offer").getString("message"))
        assertEquals("offer", offer.getString("type"))
        assertTrue(offer.getString("sdp").contains("a=sendrecv"))
        val sdp = "v=0\r\no=- 9 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\n" +
            "a=mid:0\r\na=recvonly\r\na=rtpmap:96 VP8/90000\r\n"
        anna.send("answer", 1, JSONObject().put("type", "answer").put("sdp", sdp).toString())
        assertEquals("1", anna.await("iceCandidateSubscribeClient").getString("toId"))

        // A second tap closes the stream. closeStream carries the user's id, the server stops
        // counting it as publishing, the preview hides and capture stops.
        shadowOf(chat).clickMenuItem(R.id.menu_your_video)
        assertEquals(listOf("1"), args(anna.await("closeStream")))
        assertFalse(host.server.state.chat.isPublishing(1))
        assertEquals(View.GONE, chat.findViewById<View>(R.id.local_gl_surface_view).visibility)
        assertFalse(capturing(camera))
    }

    @Test fun theFullScreenVideoSwapsViewsSwitchesCameraAndEndsTheChat() {
        val anna = lady(101)
        anna.send("startPublishStreamClient", 101)
        host.onMainScreen()
        val chat = host.openChat(101)
        chat.write("Hi Anna")
        anna.send("sendPrivateMessage", 1, "Hi John")
        anna.await("paidChatStarted")
        host.until { chat.menuItem(R.id.menu_her_video).isEnabled }
        watch(anna, chat)
        // The permission is granted before the tap, so the tap publishes without stopping at a
        // permission request.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(chat).clickMenuItem(R.id.menu_your_video)
        host.pump()

        // Tapping her video opens the full-screen activity, which takes over the sinks: her track
        // draws into large and the own track into small.
        chat.findViewById<View>(R.id.remote_gl_surface_view).performClick()
        val live = host.pump().top(LiveChatActivity::class.java)
        val large = live.findViewById<View>(R.id.large_gl_surface_view)
        val small = live.findViewById<View>(R.id.small_gl_surface_view)
        assertEquals(setOf(large), host.sinksOf(101))
        assertEquals(setOf(small), sinks(host.pool.ownVideoTrack))
        // Tapping small swaps which track draws where.
        small.performClick()
        assertEquals(setOf(small), host.sinksOf(101))
        assertEquals(setOf(large), sinks(host.pool.ownVideoTrack))
        // Switching camera replaces the own track object. The new track draws into large, where
        // the own video was after the swap.
        val frontCamera = host.pool.ownVideoTrack
        shadowOf(live).clickMenuItem(R.id.switch_camera)
        assertFalse(frontCamera === host.pool.ownVideoTrack)
        assertEquals(setOf(large), sinks(host.pool.ownVideoTrack))
        // Turning her video off here empties her sinks and hides small, which was showing her.
        shadowOf(live).clickMenuItem(R.id.menu_her_video)
        assertTrue(host.sinksOf(101).isEmpty())
        assertEquals(View.GONE, small.visibility)

        // Back hands the views to the chat again. Neither full-screen surface renders, the own
        // video returns to local, and her surface stays hidden because her video was turned off.
        live.onBackPressed()
        host.pump().top(ChatActivity::class.java)
        assertFalse(rendering(large) || rendering(small))
        val local = chat.findViewById<View>(R.id.local_gl_surface_view)
        assertEquals(setOf(local), sinks(host.pool.ownVideoTrack))
        assertEquals(View.GONE, chat.findViewById<View>(R.id.remote_gl_surface_view).visibility)

        // Opened from the own preview, full screen puts the own video in large. Ending from its
        // menu stops the paid chat and returns to the chat with the STOP line.
        local.performClick()
        val own = host.pump().top(LiveChatActivity::class.java)
        assertEquals(setOf(own.findViewById<View>(R.id.large_gl_surface_view)), sinks(host.pool.ownVideoTrack))
        shadowOf(own).clickMenuItem(R.id.menu_end)
        assertEquals(listOf("101", "1"), args(anna.await("paidChatStopped")))
        host.pump().top(ChatActivity::class.java)
        assertEquals(ServiceMessage.STOP.message, texts(101).last())
    }

    @Test fun streamsMarkWhoIsOnCameraInTheListAndTheChatMenuUntilHerStreamCloses() {
        val anna = lady(101)
        anna.send("startPublishStreamClient", 101)
        host.onMainScreen()
        val online = net.taltetix.app.adapters.listadapters.OnlineListAdapter::class.java
        assertEquals(View.VISIBLE, host.row(online, 101).findViewById<View>(R.id.iv_has_video).visibility)
        assertEquals(View.VISIBLE, host.row(online, 102).findViewById<View>(R.id.iv_has_video).visibility)
        assertEquals(View.GONE, host.row(online, 104).findViewById<View>(R.id.iv_has_video).visibility)

        val chat = host.openChat(101)
        host.until { chat.menuItem(R.id.menu_her_video).isEnabled }
        watch(anna, chat)
        host.until { host.sinksOf(101).isNotEmpty() }
        // When she stops publishing, the her-video item is disabled, the remote surface hides and
        // the pool drops all its tracks.
        anna.send("stopPublishStreamClient", 101)
        host.until { !chat.menuItem(R.id.menu_her_video).isEnabled }
        assertEquals(View.GONE, chat.findViewById<View>(R.id.remote_gl_surface_view).visibility)
        assertTrue(host.pool.tracks.isEmpty())
    }

    @Test fun aLadysMessageOutsideHerChatShowsTheNoticeThatOpensHerChat() {
        val anna = lady(101)
        host.onMainScreen()
        anna.send("sendPrivateMessage", 1, "Hello John")
        val notices = shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        host.over { notices.allNotifications.isNotEmpty() }
        val notice = notices.allNotifications.single()
        // Applies the notification's custom RemoteViews to a throwaway FrameLayout so its text and
        // photo can be read.
        val shown = notice.contentView.apply(host.app, FrameLayout(host.app))
        assertEquals("Hello John", shown.findViewById<TextView>(R.id.messageEditText).text.toString())
        assertTrue(shown.findViewById<ImageView>(R.id.photoImageView).drawable != null)

        // Firing the content intent opens her chat, titled with her name and ending with her
        // message.
        notice.contentIntent.send()
        val chat = host.pump().top(ChatActivity::class.java)
        assertEquals("Anna", chat.supportActionBar!!.title)
        assertEquals("Hello John", texts(101).last())
    }

    @Test fun aNoticeFromALadyInNoStoredListIsShownAndAStoredLadysNoticeFollowsIt() {
        val anna = lady(101)
        host.onMainScreen()
        val svetlana = lady(107) // online only after the lists loaded: no list holds her
        val notices = shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun shown() = notices.allNotifications.singleOrNull()?.contentView?.apply(host.app, FrameLayout(host.app))
            ?.findViewById<TextView>(R.id.messageEditText)?.text?.toString()
        svetlana.send("sendPrivateMessage", 1, "Hello from Samara")
        host.over { shown() == "Hello from Samara" }
        // shown() needs exactly one notification, so her notice must replace Svetlana's. Each poll
        // idles the main looper for a second so delayed work can run first.
        anna.send("sendPrivateMessage", 1, "Hello John")
        host.until { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); shown() == "Hello John" }
    }

    @Test fun chatScreensLeftBeforeOrAfterTheServiceConnectsCloseAndLetGoOfTheirRenderers() {
        host.onMainScreen()
        // A chat started without naming anyone must still close on back and return to the main
        // screen.
        host.app.startActivity(Intent(host.app, ChatActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) // a notice naming no one
        host.pump().top(ChatActivity::class.java).onBackPressed()
        host.pump().top(MainActivity::class.java)

        // Back, then destroyed, before the service's binding has come back (the looper has not run since the start).
        host.row(net.taltetix.app.adapters.listadapters.OnlineListAdapter::class.java, 101).findViewById<View>(R.id.iv_is_online).performClick()
        // Takes the intent the row tap would start and removes it from the app's started queue.
        // The activity is then built by hand and taken through back and destroy in one go.
        val opened = shadowOf(host.top).nextStartedActivityForResult.intent.also { shadowOf(host.app).nextStartedActivity }
        Robolectric.buildActivity(ChatActivity::class.java, opened).create().start().resume().apply { get().onBackPressed() }.pause().stop().destroy()

        val chat = host.openChat(101)
        chat.findViewById<View>(R.id.local_gl_surface_view).performClick()
        // Full screen is handled the same way: started from the local preview, backed out of and
        // destroyed at once.
        val full = shadowOf(chat).nextStartedActivityForResult.intent.also { shadowOf(host.app).nextStartedActivity }
        Robolectric.buildActivity(LiveChatActivity::class.java, full).create().start().resume().apply { get().onBackPressed() }.pause().stop().destroy()

        val renderers = listOf(R.id.local_gl_surface_view, R.id.remote_gl_surface_view).map { chat.findViewById<View>(it) }
        // Both chat renderers are live before leaving, and back must release every one of them.
        assertTrue(renderers.all { rendering(it) })
        chat.onBackPressed()
        host.pump().top(MainActivity::class.java)
        assertFalse(renderers.any { rendering(it) })
    }

    @Test fun aFamilyEmojiAndASignTypedInTheChatShowAsTyped() {
        val elena = lady(104)
        host.onMainScreen()
        // The check goes through EmojiParser.replaceKeyWithUnicode, so whatever form the chat
        // stores must convert back to exactly the typed characters.
        val typed = "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67 \u2640"
        host.openChat(104).write(typed)
        elena.await("receivePrivateMessage")
        assertEquals(typed, net.taltetix.app.utils.EmojiParser.replaceKeyWithUnicode(texts(104).last()))
    }
}
