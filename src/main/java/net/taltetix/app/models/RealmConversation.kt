/*
 * Keeps a conversation's messages together with incoming, outgoing and unread counters and a
 * status. add updates the counters by message type before it appends the message. The start,
 * startVideo, stopVideo and terminate methods move the status between none, text and video.
 */
package net.taltetix.app.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import net.taltetix.app.core.MessageType
import net.taltetix.app.core.Status

open class RealmConversation(
    @PrimaryKey var id: Int,
    var userId: Int,
    var messages: RealmList<Message> = RealmList()
) : RealmObject() {
    var incoming = 0
    var outgoing = 0
    var unreadCount = 0
    /**
     * The status is stored as the enum name string, and valueOf in getStatus throws if the stored
     * name is not in Status.
     */
    private var status = Status.none.name
    var hasStream = false
    var isApproved = false
    var ownStream = false

    fun setStatus(status: Status) {
        this.status = status.name
    }

    fun getStatus(): Status {
        return Status.valueOf(status)
    }

    constructor() : this(0, 0, RealmList<Message>()) {}

    fun isEmpty(): Boolean {
        // This checks only the counters, and system messages raise neither of them. A conversation
        // holding only system messages therefore counts as empty even though messages is not.
        return incoming == 0 && outgoing == 0
    }

    fun add(message: Message) {
        // Incoming and system messages raise unreadCount, while other types are appended without
        // changing any counter.
        when (message.getType()) {
            MessageType.typeIncoming -> {
                incoming += 1
                unreadCount += 1
            }
            MessageType.typeOutgoing -> {
                outgoing += 1
            }
            MessageType.typeSystem -> {
                unreadCount += 1
            }
            else -> {
            }
        }

        messages.add(message)
    }

    fun addMessage(message: Message, isUnread: Boolean) {
        if (isUnread)
            add(message)
        else {
            add(message)
            markAsRead()
        }
    }

    fun start() {
        // start never downgrades an ongoing video call to text. For example, a video call followed
        // by start stays video, while stopVideo moves it to text.
        if (status == Status.video.name)
            return

        status = Status.text.name
    }

    fun terminate() {
        status = Status.none.name
    }

    fun startVideo() {
        status = Status.video.name
    }

    fun stopVideo() {
        if (status != Status.video.name)
            return

        status = Status.text.name
    }

    fun publishOwnStream(){
        ownStream = true
    }

    fun unpublishOwnStream(){
        ownStream = false
    }

    fun markAsRead() {
        unreadCount = 0
    }

    override fun toString(): String = "RealmConversation(userId=$userId, incoming='$incoming', " +
        "outgoing='$outgoing', unreadCount=$unreadCount, messages=${messages.size}, status=$status)"
}
