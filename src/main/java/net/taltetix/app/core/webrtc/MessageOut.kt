/*
 * Builds the outgoing socket frame as JSON with method, toId as a string and content. An empty
 * string is sent as content when data is null.
 */
package net.taltetix.app.core.webrtc

import org.json.JSONObject

class MessageOut constructor(val command: ChatManager.Command,
                             val uid: Int,
                             val data: String?) {

    val message: String
        get() {
            val message = JSONObject()
            message.put("method", command.name)
            message.put("toId", uid.toString())
            if (data == null) message.put("content", "") else message.put("content", data)
            return message.toString().toByteArray(Charsets.UTF_8).toString(Charsets.UTF_8)
        }

}
