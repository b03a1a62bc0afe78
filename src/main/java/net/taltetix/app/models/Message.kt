/*
 * A chat message stored in Realm. Its type is kept as the enum's name string and turned back into
 * a MessageType on read. A companion factory builds system messages from service messages.
 */
package net.taltetix.app.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

import net.taltetix.app.core.MessageType
import net.taltetix.app.core.webrtc.ServiceMessage

open class Message() : RealmObject() {
    @PrimaryKey
    var id: Long = 0L
    var userId: Int = 0
    var text: String = ""
    var sentDate: Date = Date()
    /**
     * Holds the MessageType name. getType uses valueOf, which throws if the stored string matches
     * no constant.
     */
    private var type: String = MessageType.typeIncoming.name

    fun getType(): MessageType {
        return MessageType.valueOf(type)
    }

    fun setType(type: MessageType) {
        this.type = type.name
    }

    /**
     * This secondary constructor always resets type to incoming. Callers switch it afterwards with
     * setType, as service does for system messages.
     */
    constructor(userId: Int = 0, text: String = "", sentDate: Date = Date(), id: Long = 0L) : this() {
        this.userId = userId
        this.text = text
        this.sentDate = sentDate
        this.id = id
        this.type = MessageType.typeIncoming.name
    }

    companion object {
        /**
         * Stamps the message with the current time and marks it typeSystem.
         */
        fun service(userId: Int, text: ServiceMessage, messageId: Long): Message {
            val message = Message(userId, text.message, Date(), messageId)
            message.setType(MessageType.typeSystem)
            return message
        }
    }

    override fun toString(): String {
        return "Message:["+this.userId+", "+this.id+", "+this.text+", "+this.sentDate+", "+this.type+"]"
    }
}
