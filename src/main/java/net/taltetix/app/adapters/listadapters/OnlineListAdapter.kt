/*
 * Lists online users from a Realm collection, showing a video badge when a stored conversation
 * with that user has a stream. Tapping the online icon opens a chat, tapping the row opens the
 * profile for a result, and a long press opens a bottom sheet with only Block. Blocking calls the
 * server and, on success, flags the user as blocked inside a Realm edit and redraws the list.
 */
package net.taltetix.app.adapters.listadapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.ImageView

import io.realm.OrderedRealmCollection

import net.taltetix.app.R
import net.taltetix.app.activities.ChatActivity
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

class OnlineListAdapter(private val context: Context, private var users: OrderedRealmCollection<RealmBriefUser>): BaseListAdapter(context, users, R.layout.li_lady_online_fav), BottomSheetDelegate {
    /**
     * Position of the last long-pressed row, read by onBlockAction when the sheet reports Block.
     */
    private var actionItemId = 0

    override fun onBindViewHolder(holderBase: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holderBase, position)

        val user = users[position]
        // The lookup can return null; hasStream then falls back to false, so users without a
        // stored conversation show no video badge.
        val conversation = DataManager.getInstance().conversationWithoutAutocreate(user.id)
        val hasStream = conversation?.hasStream ?: false
        holderBase.itemView.findViewById<ImageView>(R.id.iv_has_video).setGone(!hasStream)
        holderBase.itemView.findViewById<ImageView>(R.id.iv_is_online).setOnClickListener{
            startChat(position)
        }
        //Detect long click to perform action on a user
        holderBase.itemView.setOnLongClickListener {
            // The position is the one bound to this row, not a live adapter position.
            actionItemId = position
            createBottomSheet()
            true
        }
        //Start profile view when tap on any
        holderBase.itemView.setOnClickListener {
            val intent = Intent(context, ProfileActivity::class.java)
            // The profile screen gets the user's id and favorite flag and reports back under
            // request code 2; the context must be an Activity, or the cast throws.
            intent.putExtra("id", user.id)
            intent.putExtra("favorite", user.isFavorite)
            (context as Activity).startActivityForResult(intent, 2)
        }
    }

    /**
     * Reads the user at the given position when the icon is tapped and passes that object as the
     * chat's PROFILE extra.
     */
    fun startChat( position: Int) {
        val intent = Intent(context, ChatActivity::class.java)
        intent.putExtra("PROFILE", users[position])
        context.startActivity(intent)
    }

    fun createBottomSheet() {
        val sheetActions = arrayOf<BottomSheetAction>(Actions.BLOCK)
        val spec = BottomSheetSpec(this, sheetActions)
        DialogManager.shared.showModalBottomSheet(context, spec)
    }

    enum class Actions(override val title: String) : BottomSheetAction {
        BLOCK("Block");
        override val tag: String
            get() = toString()
    }

    /**
     * Block is the only action this sheet offers, so any other tag does nothing.
     */
    override fun performAction(action: String) {
        if (action == Actions.BLOCK.tag) {
            onBlockAction()
        }
    }

    fun onBlockAction() {
        // The user is taken now, so the one sent to the server is the one marked blocked, even if
        // another row is pressed or the list changes before the response.
        val user = users[actionItemId]
        ServerAPI.shared.manageBlackList(user.id, ServerAPI.ManageActions.Actions_ADD, object : APICallback<Any> {
            override fun onSuccess(data: Any?) {
                DataManager.getInstance().beginUnsafeEditing()
                user.isBlocked = true
                DataManager.getInstance().commitUnsafeEditing()
                notifyDataSetChanged()
            }

            // On failure nothing changes locally; only the user's id is logged.
            override fun onFailure(code: Int, message: String?) {
                Log.d("Result", "Error: "+user.id)
            }
        })
    }

}
