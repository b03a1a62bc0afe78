/*
 * Records chat events for each user id in the conversations held by DataManager. It stores
 * outgoing, incoming and service messages, starts and stops live chats, and tracks whether each
 * chat has a stream or video. Every new message except those from addMessages gets a fresh id from
 * DataManager before it is stored. Only incoming messages notify the delegate, with a priority
 * taken from the state of that user's conversation.
 */
package net.taltetix.app.core

import java.util.ArrayList
import net.taltetix.app.core.webrtc.ServiceMessage
import net.taltetix.app.models.Message
import net.taltetix.app.models.Notification
import net.taltetix.app.models.NotificationsType
import net.taltetix.app.models.RealmConversation

class ChatHistory {

    private val dataManager = DataManager.getInstance()
    /**
     * Optional. When it is null, incoming messages are still stored but no notification is raised.
     */
    var notificationDelegate: NotificationDelegate? = null

    operator fun get(userId: Int): RealmConversation? {
        return dataManager.getConversation(userId)
    }

    fun approve(userId: Int) {
        dataManager.approveConversation(userId)
    }

    /**
     * Outgoing messages get a fresh id and the outgoing type, and they never trigger a
     * notification.
     */
    fun addOutgoingMessage(text: String, userId: Int) {
        val message = Message(userId, text)
        message.id = dataManager.getIdForMessage()
        message.setType(MessageType.typeOutgoing)
        dataManager.conversationAddMessage(message)
    }

    fun addIncomingMessage(text: String, userId: Int) {
        // A message from a blocked user is dropped completely: it is not stored and no
        // notification is sent.
        if (dataManager.userIsBlocked(userId)) {
            return
        }

        val message = Message(userId, text)
        message.id = dataManager.getIdForMessage()
        message.setType(MessageType.typeIncoming)

        // Priority and photo are read before the message is added, so they reflect the
        // conversation's state as it was before this message.
        val priority = getPriority(dataManager.getConversation(userId))
        val profilePhoto = dataManager.getBriefUserProfilePhoto(userId)

        dataManager.conversationAddMessage(message)

        notificationDelegate?.onNewMessage(Notification(userId, NotificationsType.live, text, priority, profilePhoto))
    }

    /**
     * Stores each message as given. No id is assigned, no block check is made and no notification
     * is sent.
     */
    fun addMessages(messages: ArrayList<Message>) {
        for (message in messages) {
            dataManager.conversationAddMessage(message)
        }
    }

    /**
     * A START service message is logged into the conversation before it is marked started.
     */
    fun startActiveChat(userId: Int) {
        val id = dataManager.getIdForMessage()
        val message = Message.service(userId, ServiceMessage.START, id)
        dataManager.conversationAddMessage(message)
        dataManager.conversationStart(userId)
    }

    /**
     * Logs a STOP service message, then stops video and terminates the chat, whatever the
     * conversation's current status.
     */
    fun stopActiveChat(userId: Int) {
        val id = dataManager.getIdForMessage()
        val message = Message.service(userId, ServiceMessage.STOP, id)
        dataManager.conversationAddMessage(message)
        dataManager.conversationStopVideo(userId)
        dataManager.conversationTerminate(userId)
    }

    /**
     * Calls stopActiveChat for each conversation that DataManager reports as active, so each one
     * gets its own STOP message.
     */
    fun stopActiveChats() {
        val conversations = dataManager.getActiveConversations()
        for (conversation in conversations) {
            stopActiveChat(conversation.userId)
        }
    }

    fun addStream(userId: Int) {
        dataManager.conversationAddStream(userId)
    }

    /**
     * Stops video only when the conversation is in video status. Unlike removeStream, it leaves
     * the stream registered.
     */
    fun stopStream(userId: Int) {
        val conversation = get(userId)
        if (conversation?.getStatus() == Status.video) {
            dataManager.conversationStopVideo(userId)
        }
    }

    fun removeStream(userId: Int) {
        val conversation = get(userId)
        if (conversation?.getStatus() == Status.video) {
            dataManager.conversationStopVideo(userId)
        }
        dataManager.conversationRemoveStream(userId)
    }

    /**
     * Removes the stream flag from every stored conversation, active or not.
     */
    fun resetStreamAvailability() {
        for (c in dataManager.getConversations()) {
            dataManager.conversationRemoveStream(c.userId)
        }
    }

    // 0 while a chat is active, 3 for unapproved non-contacts, 1 otherwise
    private fun getPriority(conversation: RealmConversation?): Int {
        // A null conversation also returns 0, because null is not equal to Status.none. Past this
        // check, conversation is non-null. Example: status none, not approved and not a contact
        // gives 3. The same conversation with the user as a contact gives 1.
        if (conversation?.getStatus() != Status.none) {
            return 0
        }

        return if (!conversation.isApproved && !dataManager.userIsContact(conversation.userId)) {
            3
        } else 1
    }

}
