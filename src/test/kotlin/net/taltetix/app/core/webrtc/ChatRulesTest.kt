/*
 * Checks how MessageIn reads socket frames, how undelivered messages are decoded, and how
 * ChatHistory stores incoming text and raises notices. A MessageIn is built from a method name, a
 * uid string and a JSON content string, and the tests read back its command, peer id and typed
 * arguments. The history test first stores three brief users in Realm. It then passes messages
 * through ChatHistory and inspects both DataManager's stored conversations and the notices given
 * to the delegate.
 */
package net.taltetix.app.core.webrtc

import io.realm.Realm
import java.util.Calendar
import net.taltetix.app.core.ChatHistory
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.MessageType
import net.taltetix.app.core.NotificationDelegate
import net.taltetix.app.core.Status
import net.taltetix.app.models.Notification
import net.taltetix.app.models.RealmBriefUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the chat rests on: how socket frames are read, and how the history files messages. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    @Test fun framesNameTheirPeerAndCarryStringArguments() {
        // An empty uid string gives a null uid. Arguments arrive as strings in a JSON array, and
        // getIntArgument(1) parses the second one, "101", to 101.
        val message = MessageIn("paidChatStarted", "", "[\"1\",\"101\"]")
        assertEquals(ChatManager.Command.paidChatStarted, message.command)
        assertNull(message.uid)
        assertEquals(101, message.getIntArgument(1))
        assertEquals(7, MessageIn("offer", "7", "{}").uid)
        // The literal text null also gives no uid, while a numeric string such as "7" becomes 7.
        assertNull(MessageIn("offer", "null", "{}").uid)
        // An unrecognized method name maps to Command.unknown instead of failing.
        assertEquals(ChatManager.Command.unknown, MessageIn("newThing", "", "").command)
        // The stream list is the first argument, itself an array of string ids converted to ints.
        // An empty inner array gives an empty list.
        assertEquals(listOf(102, 106), MessageIn("receiveAllStreams", "", "[[\"102\",\"106\"]]").getStreams())
        assertEquals(listOf<Int>(), MessageIn("receiveAllStreams", "", "[[]]").getStreams())
    }

    @Test fun undeliveredMessagesAreIncomingFromTheirSenderAtTheirTwentyFourHourTime() {
        // sentDate uses a 24-hour clock, so 23:05:09 must read as hour 23, not 11.
        val messages = MessageIn("notSendMessages", "", "[{\"id\":101,\"text\":\"Noon\",\"sentDate\":\"2024-05-01 12:30:00\"}," +
            "{\"id\":104,\"text\":\"Night\",\"sentDate\":\"2024-05-01 23:05:09\"}]").getMessagesArgument()
        val hours = messages.map { Calendar.getInstance().apply { time = it.sentDate }.get(Calendar.HOUR_OF_DAY) }
        assertEquals(listOf(12, 23), hours)
        // Each entry's id field becomes the message's userId, the sender, and every decoded
        // message is typed incoming.
        assertEquals(listOf(101, 104), messages.map { it.userId })
        assertEquals(listOf(MessageType.typeIncoming, MessageType.typeIncoming), messages.map { it.getType() })
        // Ids are given out in list order, one apart.
        assertEquals(messages[0].id + 1, messages[1].id)
    }

    @Test fun theHistoryDropsBlockedLadiesAndRanksNoticesByTheChatState() {
        Realm.getDefaultInstance().executeTransaction {
            // The sixth argument is the image id: 1081, 1031 and 1051. The boolean flags decide
            // which user's messages are dropped and how urgent each notice is.
            it.copyToRealmOrUpdate(RealmBriefUser(108, "Daria", "", null, null, 1081, false, true, false, true, false, false))
            it.copyToRealmOrUpdate(RealmBriefUser(103, "Maria", "", null, null, 1031, false, false, false, false, false, true))
            it.copyToRealmOrUpdate(RealmBriefUser(105, "Irina", "", null, null, 1051, false, false, false, false, false, false))
        }
        val notices = mutableListOf<Notification>()
        val history = ChatHistory().apply { notificationDelegate = object : NotificationDelegate {
            override fun onNewMessage(notification: Notification) { notices += notification }
        } }
        // Conversations for 105 and 103 are created in DataManager before any message arrives; 108
        // gets none.
        DataManager.getInstance().getConversation(105)
        DataManager.getInstance().getConversation(103)
        history.addIncomingMessage("blocked", 108)
        history.addIncomingMessage("stranger", 105)
        history.addIncomingMessage("contact", 103)
        // An active chat with 103 lowers the priority of its later notices from 1 to 0.
        history.startActiveChat(103)
        history.addIncomingMessage("in chat", 103)
        assertEquals(0, DataManager.getInstance().getConversationMessages(108).size)
        // The notices come in this order: 105 at priority 3, 103 at 1 before the chat, 103 at 0
        // during it. The message from 108 is neither stored nor announced.
        assertEquals(listOf(105 to 3, 103 to 1, 103 to 0), notices.map { it.userId to it.priority })
        assertEquals(1051, notices[0].image)

        // Stopping the chat resets the status to none and adds the STOP service message as the
        // last stored text.
        history.stopActiveChat(103)
        assertEquals(Status.none, history[103]!!.getStatus())
        assertEquals(ServiceMessage.STOP.message, DataManager.getInstance().getConversationMessages(103).last()!!.text)
    }
}
