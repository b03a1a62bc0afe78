/*
 * Pins model behaviour that requests and screens depend on. It covers Criteria's request map and
 * its parcel round trip, the field map of RealmOwnMaleProfile sent by the profile editor, and
 * RealmConversation's counters and status changes. Each test builds the model objects directly and
 * checks their output.
 */
package net.taltetix.app.models

import android.os.Parcel
import io.realm.RealmList
import net.taltetix.app.core.MessageType
import net.taltetix.app.core.Status
import net.taltetix.app.extensions.getMutableFieldsMap
import net.taltetix.app.extensions.map
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the search, the profile editor and the chat counters rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ModelRulesTest {

    /**
     * Defaults are left out of the map: an empty name, ages 18 to 100, Any for both choices and
     * false flags give an empty map.
     */
    @Test fun criteriaSendOnlyNarrowingFilters() {
        assertEquals(emptyMap<String, Any?>(),
            Criteria("", 18, 100, "Any", "Any", false, false, false, false).map())
        // Once minAge narrows to 25, maxAge 100 is sent with it, although 100 alone is omitted.
        // Null flags, false flags and Any are still left out.
        assertEquals(mapOf("nameOrId" to "Anna", "zodiac" to "Leo", "isOnline" to true, "minAge" to 25, "maxAge" to 100),
            Criteria("Anna", 25, 100, "Leo", "Any", true, null, false, null).map())
    }

    /**
     * Nulls in any position must come back as nulls, which toString shows field by field.
     */
    @Test fun criteriaSurviveTheParcelWithTheirNulls() {
        val parcel = Parcel.obtain()
        Criteria("7", null, 40, null, "Fluent", false, true, null, null).writeToParcel(parcel, 0)
        // Rewinds the parcel so that reading starts where writing began.
        parcel.setDataPosition(0)
        val back = Criteria.CREATOR.createFromParcel(parcel)
        assertEquals("7, null, 40, null, Fluent, false, true, null, null", back.toString())
    }

    @Test fun profileEditSendsStringsWherePromisedAndOmitsEmptyLastName() {
        val photos = RealmList<Int>().apply { add(3); add(4) }
        // Only the photo fields and one flag are set; every other field keeps its default.
        val fields = RealmOwnMaleProfile(profilePhoto = 3, photos = photos, emailNotifications = true).getMutableFieldsMap()
        // Numbers and booleans are sent as strings, including the unset false of
        // isFacebookConnected.
        assertEquals("3", fields["profilePhoto"])
        assertEquals("true", fields["emailNotifications"])
        assertEquals("false", fields["isFacebookConnected"])
        // photos is the exception: it becomes an array of ints in insertion order.
        assertEquals(listOf(3, 4), (fields["photos"] as Array<*>).toList())
        // The unset last name is left out entirely instead of being sent empty.
        assertFalse(fields.containsKey("lastName"))
    }

    @Test fun conversationCountsMessagesByTypeAndKeepsVideoState() {
        val conversation = RealmConversation(1, 5)
        conversation.add(Message(5, "hi").apply { setType(MessageType.typeIncoming) })
        conversation.add(Message(5, "hello").apply { setType(MessageType.typeOutgoing) })
        conversation.addMessage(Message.service(5, net.taltetix.app.core.webrtc.ServiceMessage.START, 3), true)
        assertEquals(listOf(1, 1, 2), listOf(conversation.incoming, conversation.outgoing, conversation.unreadCount))
        // Adding a message with false resets unreadCount from 2 to 0.
        conversation.addMessage(Message(5, "again"), false)
        assertEquals(0, conversation.unreadCount)
        assertFalse(conversation.isEmpty())
        // With both video and text started the status is video. Stopping the video falls back to
        // text, and only after terminate does stopping the video leave none.
        conversation.startVideo(); conversation.start()
        assertEquals(Status.video, conversation.getStatus())
        conversation.stopVideo()
        assertEquals(Status.text, conversation.getStatus())
        conversation.terminate(); conversation.stopVideo()
        assertEquals(Status.none, conversation.getStatus())
        // A new conversation with no messages counts as empty.
        assertTrue(RealmConversation(2, 5).isEmpty())
    }
}
