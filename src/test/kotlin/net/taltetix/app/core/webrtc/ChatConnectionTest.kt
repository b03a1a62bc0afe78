/*
 * Checks the app's chat socket life cycle and message flow against the chat server that a Host
 * runs, with Lady clients on the other side. Host drives activities and the main looper, and until
 * keeps the app running until a condition holds. Helpers in this package read the server's
 * connection state, and DataManager gives the stored conversations. Each Lady made through lady()
 * is recorded so that stop can close it before the Host shuts down.
 */
package net.taltetix.app.core.webrtc

import com.google.android.material.navigation.NavigationView
import java.util.Date
import net.taltetix.app.Host
import net.taltetix.app.R
import net.taltetix.app.activities.AuthActivity
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.MessageType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatConnectionTest {
    private lateinit var host: Host
    /**
     * Every Lady made in a test is kept here, so stop closes her socket first and only then shuts
     * down the host.
     */
    private val ladies = mutableListOf<Lady>()

    @Before fun start() { host = Host() }
    @After fun stop() { ladies.forEach { it.close() }; host.shutdown() }

    private fun lady(id: Int) = Lady(host, id).also { ladies += it }
    /**
     * conversationWithoutAutocreate returns null for a lady with no conversation, and that counts
     * as not streaming. Asking therefore never creates a conversation.
     */
    private fun streaming(ladyId: Int) = DataManager.getInstance().conversationWithoutAutocreate(ladyId)?.hasStream == true

    @Test fun theMainScreenConnectsTheOwnUserLeavingSuspendsAndSigningOutLogsTheChatOut() {
        val main = host.onMainScreen()
        assertEquals(1, host.chat.ownId)
        assertTrue(host.isConnected(1))
        // Lady 102 only shows as streaming after the stream list fetched on connect has been
        // processed.
        host.until { streaming(102) } // it asked for the stream list on connect

        // Leaving disconnects user 1 on the server, marks the chat manager as paused and clears
        // the stream flags. Coming back reconnects and fetches the streams again.
        host.leave()
        host.until { !host.isConnected(1) }
        assertTrue(host.chat.connectionIsPaused)
        assertTrue(!streaming(102))
        host.comeBack()
        host.until { host.isConnected(1) && streaming(102) }

        // Logs out through the drawer item, as a tap would. Afterwards the auth screen must be on
        // top and the server must see the socket closed. The own id must reset to -1, the state
        // must be null, and no com.novoda.merlin receiver may remain registered.
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.drawer_logout))
        host.pump().top(AuthActivity::class.java)
        host.until { !host.isConnected(1) }
        assertEquals(-1, host.chat.ownId)
        assertNull(host.chat.getState())
        assertTrue(shadowOf(host.app).registeredReceivers.none { it.broadcastReceiver.javaClass.name.startsWith("com.novoda.merlin") })
    }

    /** The stand-in chat socket relays private messages between the app's own client and a lady. */
    @Test fun theAppsSocketClientAndALadyExchangeMessagesThroughTheServer() {
        val anna = lady(101)
        host.signedIn()
        val chat = ChatManager.getInstance(host.app, null) // the ChatService's
        chat.initialize(1)
        // Messages are sent only after the state reads connected.
        host.until { chat.getState() == ChatManager.ConnectionState.connected }
        chat.sendMessage("Hello Anna", 101)
        // The lady receives two string arguments: the sender id 1, then the text.
        assertEquals(listOf("1", "Hello Anna"), args(anna.await("receivePrivateMessage")))
        anna.send("sendPrivateMessage", 1, "Hello John")
        // The reply is stored in conversation 101 after the outgoing message, which stays first.
        host.until { texts(101).last() == "Hello John" }
        assertEquals("Hello Anna", texts(101).first())
    }

    @Test fun messagesSentWhileAwayArriveOnConnectInTheirConversationWithTheirDates() {
        val anna = lady(101)
        // Cut to whole seconds, because sent dates reach the app as yyyy-MM-dd HH:mm:ss. Without
        // this, a message stamped in the same second would fall before the lower bound.
        val before = Date(System.currentTimeMillis() / 1000 * 1000)
        anna.send("sendPrivateMessage", 1, "Are you there?")
        anna.send("sendPrivateMessage", 1, "Write me")
        // Confirms the server has handled both messages before the app's user connects, so they
        // can only reach the app as a backlog on connect.
        anna.sync()
        val after = Date()
        host.onMainScreen()
        host.until { texts(101) == listOf("Are you there?", "Write me") }
        for (message in DataManager.getInstance().getConversationMessages(101)) {
            assertEquals(MessageType.typeIncoming, message.getType())
            // Each date must lie between the cut start time and the end of sending, both ends
            // included.
            assertTrue("${message.sentDate} in [$before, $after]", !message.sentDate.before(before) && !message.sentDate.after(after))
        }
    }
}
