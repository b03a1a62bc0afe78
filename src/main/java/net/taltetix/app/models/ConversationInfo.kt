/*
 * Stores in Realm, keyed by id, a user's summary together with their conversation.
 */
package net.taltetix.app.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import net.taltetix.app.core.Status

open class ConversationInfo(
        @PrimaryKey
        var id: Int = 0,
        var userId: Int = 0,
        var profile: RealmBriefUser? = null,
        var conversation: RealmConversation? = null
): RealmObject() {
    /**
     * Ranks the conversation. If its status is not Status.none, it ranks 2; with unread messages
     * it ranks 1; with an online profile it ranks 0; otherwise it ranks -1.
     */
    val order: Int
        get() {
            return if (conversation?.getStatus() !== Status.none) 2
            else if (conversation?.unreadCount!! > 0) 1
            else if (profile?.isOnline!!) 0
            else -1
        }
}
