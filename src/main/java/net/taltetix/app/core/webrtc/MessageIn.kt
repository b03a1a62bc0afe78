/*
 * Parses one incoming chat frame. The command name becomes a ChatManager.Command, or unknown if it
 * doesn't match. The uid string becomes an Int or null, and the data is parsed as a JSON array
 * kept in args, or null if it isn't one. The accessors read args by position, and each assumes the
 * server sent the expected shape.
 */
package net.taltetix.app.core.webrtc

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import net.taltetix.app.core.DataManager
import net.taltetix.app.core.MessageType
import net.taltetix.app.models.Message

import org.json.JSONArray

class MessageIn constructor(command: String, uid: String, val data: String?) {

    var command: ChatManager.Command
    val uid: Int?

    private var args: JSONArray? = null

    init {
        this.command = try {
            ChatManager.Command.valueOf(command)
        } catch (e: Exception) {
            ChatManager.Command.unknown
        }
        // Both "null" and "" map to null; any other non-numeric text throws NumberFormatException
        // from the constructor.
        this.uid = if (uid != "null" && uid != "") uid.toInt() else null
        this.args = try {
            JSONArray(data)
        } catch (e: Exception) {
            null
        }
    }

    fun getStreams(): ArrayList<Int> {
        // Expects args[0] to be an array of numeric strings, e.g. ["12","7"] gives [12, 7].
        val streamIds = args?.getJSONArray(0)
        val array = ArrayList<Int>()
        if (streamIds != null && streamIds.length() > 0) {
            for (i in 0 until streamIds.length()) {
                array.add((streamIds[i] as String).toInt())
            }
        }
        return array
    }

    fun getMessagesArgument(): ArrayList<Message> {
        val messageObjects = args
        val messages = arrayListOf<Message>()
        // Local ids start at DataManager's next id and rise by one per message, e.g. starting at
        // 40 gives 40, 41, 42.
        var index = DataManager.getInstance().getIdForMessage()
        if (messageObjects != null) {
            for (i in 0 until messageObjects.length()) {
                val messageObject = messageObjects.getJSONObject(i)
                val userId = messageObject.getInt("id")
                val content = messageObject.getString("text")
                val sentDate = messageObject.getString("sentDate")
                val sent = convertStringToDate(sentDate)
                val message = Message(userId, content, sent, index)
                message.setType(MessageType.typeIncoming)
                messages.add(message)
                index++
            }
        }
        return messages
    }

    private fun convertStringToDate(dateString: String): Date {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        // Throws ParseException when sentDate does not match this pattern.
        return format.parse(dateString)
    }

    fun getStringArgument(arg: Int): String {
        return args?.get(arg) as String
    }

    fun getIntArgument(arg: Int): Int {
        return (args?.get(arg) as String).toInt()
    }

}
