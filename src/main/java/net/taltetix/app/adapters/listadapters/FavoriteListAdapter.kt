/*
 * Binds rows of favorite users from a Realm collection and handles the actions on those rows. Each
 * bind shows a video badge when the user's existing conversation has a stream and an online badge
 * when the user is online. Tapping the online badge opens a chat, and tapping the row opens the
 * profile. A long press stores the row position and opens a Block/Delete bottom sheet. The chosen
 * action returns through performAction, which sends the matching server request and, on success,
 * updates the Realm user and redraws the list.
 */
package net.taltetix.app.adapters.listadapters

import android.content.Context
import android.content.Intent
import android.widget.ImageView

import io.realm.OrderedRealmCollection

import net.taltetix.app.R
import net.taltetix.app.activities.ChatActivity
import net.taltetix.app.activities.MainActivity
import net.taltetix.app.activities.ProfileActivity
import net.taltetix.app.core.BottomSheetAction
import net.taltetix.app.core.BottomSheetDelegate
import net.taltetix.app.core.BottomSheetSpec
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.DialogManager
import net.taltetix.app.core.network.APICallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.extensions.setGone
import net.taltetix.app.models.RealmBriefUser

class FavoriteListAdapter(val context: Context, private var users: OrderedRealmCollection<RealmBriefUser>) : BaseListAdapter(context, users, R.layout.li_lady_online_fav), BottomSheetDelegate {

    override fun onBindViewHolder(holderBase: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holderBase, position)

        val user: RealmBriefUser = users[position]

        // A null conversation counts as having no video, so the video badge is hidden.
        val conversation = DataManager.getInstance().conversationWithoutAutocreate(user.id)

        val hasVideo = conversation != null && conversation.hasStream
        setGone(holderBase.itemView.findViewById(R.id.iv_has_video), !hasVideo)
        setGone(holderBase.itemView.findViewById(R.id.iv_is_online), !user.isOnline)

        holderBase.itemView.findViewById<ImageView>(R.id.iv_is_online).setOnClickListener {
            startChat(position)
        }

        holderBase.itemView.setOnLongClickListener {
            // Stores adapterPosition at the moment of the press, because onBlockAction and
            // onDeleteAction later index users with it; only the latest long press is kept.
            actionItemId = holderBase.adapterPosition
            createBottomSheet()
            return@setOnLongClickListener true
        }

        holderBase.itemView.setOnClickListener{
            // The profile opens through MainActivity for a result with request code 2, so the
            // adapter's context must be a MainActivity; the extras carry the user's id and current
            // favorite flag.
            val intent = Intent(context, ProfileActivity::class.java)
            intent.putExtra("id", user.id)
            intent.putExtra("favorite", user.isFavorite)
            (context as MainActivity).startActivityForResult(intent, 2)
        }
    }

    fun createBottomSheet() {
        // Both actions are offered every time, and their tags are what performAction later
        // matches.
        val actions: Array<BottomSheetAction> = arrayOf(Actions.BLOCK, Actions.DELETE)
        DialogManager.shared.showModalBottomSheet(context, BottomSheetSpec(this, actions))
    }

    fun startChat(position: Int) {
        val intent = Intent(context, ChatActivity::class.java)
        intent.putExtra("PROFILE", users[position])
        context.startActivity(intent)
    }

    enum class Actions(override val title: String): BottomSheetAction {
        BLOCK("Block"),
        DELETE("Delete");
        /**
         * The tag is the enum's default toString, its constant name such as "BLOCK", and
         * performAction compares incoming strings against it.
         */
        override val tag: String get() = this.toString()
    }

    /**
     * Starts at 0 and is set only by a long press, so an action refers to the row that was last
     * long-pressed.
     */
    private var actionItemId: Int = 0

    /**
     * Strings that match neither tag are ignored.
     */
    override fun performAction(action: String) {
        if(action == Actions.BLOCK.tag) {
            onBlockAction()
        } else if(action == Actions.DELETE.tag) {
            onDeleteAction()
        }
    }

    fun onBlockAction() {
        // The user is taken when the request is sent, so the callback acts on her even if another
        // row is pressed before the response arrives.
        val user = users[actionItemId]
        ServerAPI.shared.manageBlackList(user.id, ServerAPI.ManageActions.Actions_ADD, object: APICallback<Any> {
            override fun onSuccess(data: Any?) {
                // The flag is written between DataManager's begin and commit editing calls, then
                // the whole list is redrawn so the row shows the new state.
                DataManager.getInstance().beginUnsafeEditing()
                user.isBlocked = true
                DataManager.getInstance().commitUnsafeEditing()
                notifyDataSetChanged()
            }

            // A failed request leaves the user unchanged and shows nothing.
            override fun onFailure(code: Int, message: String?) {
            }

        })
    }

    /**
     * Works like onBlockAction: it removes the user from favorites on the server and, only on
     * success, clears isFavorite in Realm and redraws; failures are ignored.
     */
    fun onDeleteAction() {
        val user = users[actionItemId]
        ServerAPI.shared.manageFavorite(user.id, ServerAPI.ManageActions.Actions_REMOVE, object: APICallback<Any> {
            override fun onSuccess(data: Any?) {
                DataManager.getInstance().beginUnsafeEditing()
                user.isFavorite = false
                DataManager.getInstance().commitUnsafeEditing()
                notifyDataSetChanged()
            }

            override fun onFailure(code: Int, message: String?) {
            }
        })
    }

}
