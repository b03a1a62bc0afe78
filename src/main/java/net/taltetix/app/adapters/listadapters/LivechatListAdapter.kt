/*
 * Shows live-chat contacts as rows, taking each row's profile from the base adapter's Realm
 * collection and its badges from the entry at the same position in conversationsInfo. A long press
 * records the row and opens a Block/Delete bottom sheet, and the sheet reports the choice back
 * through performAction. Each action calls the server first and changes Realm only on success,
 * between beginUnsafeEditing and commitUnsafeEditing, then redraws every row. A failed call leaves
 * the local data unchanged and shows nothing.
 */
package net.taltetix.app.adapters.listadapters

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView

import io.realm.OrderedRealmCollection

import net.taltetix.app.R
import net.taltetix.app.activities.ChatActivity
import net.taltetix.app.core.BottomSheetAction
import net.taltetix.app.core.BottomSheetDelegate
import net.taltetix.app.core.BottomSheetSpec
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.DialogManager
import net.taltetix.app.core.Status
import net.taltetix.app.core.network.APICallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.core.webrtc.ChatManager
import net.taltetix.app.extensions.setGone
import net.taltetix.app.models.ConversationInfo
import net.taltetix.app.models.RealmBriefUser

class LivechatListAdapter(private val context: Context,
                          private var conversationsInfo: ArrayList<ConversationInfo>,
                          profiles: OrderedRealmCollection<RealmBriefUser>): BaseListAdapter(context, profiles, R.layout.li_lady_livechat), BottomSheetDelegate {
    /**
     * Position of the last long-pressed row, used to pick the conversationsInfo entry for Block or
     * Delete; it starts at 0, so an action chosen before any long press targets the first entry.
     */
    private var actionItemId = 0


    /**
     * Empties and refills the list object passed to the constructor instead of replacing it, then
     * redraws all rows.
     */
    fun updateList(conversationsInfo: List<ConversationInfo>){
        this.conversationsInfo.clear()
        this.conversationsInfo.addAll(conversationsInfo)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holderBase: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holderBase, position)

        // The badges are touched only when there is conversation info for this row. Otherwise the
        // row keeps whatever the recycled view last showed.
        if (position < conversationsInfo.size) {

            // A null conversation makes the comparison null == Status.none false, so the price
            // badge stays visible; the video badge below is hidden in that case because null !=
            // Status.video is true.
            holderBase.itemView.findViewById<ImageView>(R.id.iv_has_price)?.let {
                it.setGone(conversationsInfo[position].conversation?.getStatus() == Status.none)
            }
            holderBase.itemView.findViewById<ImageView>(R.id.iv_has_video)?.let {
                it.setGone(conversationsInfo[position].conversation?.getStatus() != Status.video)
            }
            val conversation = conversationsInfo[position].conversation
            // The unread badge is hidden only when a conversation exists and has zero unread
            // messages; a missing conversation falls into the else branch and the badge is shown.
            if (conversation != null && conversation.unreadCount == 0) {
                holderBase.itemView.findViewById<TextView>(R.id.unread_count).setGone(true)
                holderBase.itemView.findViewById<TextView>(R.id.unread_count)?.let {
                    it.text = conversationsInfo[position].conversation?.unreadCount.toString()
                }
            }
            else{
                holderBase.itemView.findViewById<TextView>(R.id.unread_count).setGone(false)
                holderBase.itemView.findViewById<TextView>(R.id.unread_count)?.let {
                    it.text = conversationsInfo[position].conversation?.unreadCount.toString()
                }
            }
        }

        // The sheet reports the user's choice only after a later tap, so storing the position
        // after opening it still happens before performAction reads it.
        holderBase.itemView.setOnLongClickListener {
            createBottomSheet()
            actionItemId = holderBase.adapterPosition
            true
        }

        // The row's profile comes from the base adapter's list, which the row count follows, so a
        // tap works while conversationsInfo is empty or shorter.
        holderBase.itemView.setOnClickListener {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra("PROFILE", briefUsers[position])
            context.startActivity(intent)
        }
    }

    /**
     * The adapter is passed in as the sheet's delegate, so the chosen action comes back to
     * performAction here.
     */
    fun createBottomSheet() {
        val sheetActions = arrayOf<BottomSheetAction>(Actions.BLOCK, Actions.DELETE)
        val spec = BottomSheetSpec(this, sheetActions)
        DialogManager.shared.showModalBottomSheet(context, spec)
    }

    /**
     * title is the label shown in the sheet; tag is the constant's name ("BLOCK" or "DELETE"), and
     * performAction compares against that.
     */
    enum class Actions(override val title: String) : BottomSheetAction {
        BLOCK("Block"),
        DELETE("Delete");

        override val tag: String
            get() = toString()
    }

    /**
     * Messages are deleted before their conversation, because the list is reached through the
     * conversation. The profile is kept but loses its contact flag, and the info object goes last.
     * It must run inside the Realm edit that onDeleteAction opens.
     */
    private fun deleteConversation (conversationInfo: ConversationInfo) {

        ChatManager.getInstance(context, null).stopActiveChat(conversationInfo.userId)
        conversationInfo.conversation?.messages?.deleteAllFromRealm()
        conversationInfo.conversation?.deleteFromRealm()
        conversationInfo.profile?.isContact = false
        conversationInfo.deleteFromRealm()
    }

    /**
     * Ends any running chat with the user and flags the profile as blocked; the profile and
     * conversation stay stored, and the caller provides the Realm edit.
     */
    private fun blockUser (conversationInfo: ConversationInfo) {
        ChatManager.getInstance(context, null).stopActiveChat(conversationInfo.userId)
        conversationInfo.profile?.isBlocked = true
    }

    /**
     * Any tag other than the two known ones is ignored.
     */
    override fun performAction(action: String) {
        if (action == Actions.BLOCK.tag) {
            onBlockAction()
        } else if (action == Actions.DELETE.tag) {
            onDeleteAction()
        }
    }

    fun onBlockAction() {
        // The entry is read before the request, so the callback acts on this object even if
        // another row is long-pressed before the server answers.
        val conversationInfo = conversationsInfo[actionItemId]
        ServerAPI.shared.manageBlackList(conversationInfo.userId, ServerAPI.ManageActions.Actions_ADD, object : APICallback<Any> {
            override fun onSuccess(data: Any?) {
                DataManager.getInstance().beginUnsafeEditing()
                blockUser(conversationInfo)
                DataManager.getInstance().commitUnsafeEditing()
                notifyDataSetChanged()
            }

            override fun onFailure(code: Int, message: String?) {
            }
        })
    }

    fun onDeleteAction() {
        val conversationInfo = conversationsInfo[actionItemId]
        ServerAPI.shared.deleteContact(conversationInfo.userId, object : APICallback<Any> {
            override fun onSuccess(data: Any?) {
                DataManager.getInstance().beginUnsafeEditing()
                // If the object was already removed from Realm while the request ran, touching it
                // would throw, so the deletion is skipped but the edit is still committed and the
                // list redrawn.
                if(conversationInfo.isValid) {
                    deleteConversation(conversationInfo)
                }
                DataManager.getInstance().commitUnsafeEditing()
                notifyDataSetChanged()
            }

            override fun onFailure(code: Int, message: String?) {
            }
        })
    }

}
