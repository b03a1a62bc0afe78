/*
 * Shows a list of correspondents whose rows carry the unread and total letter counts of the
 * matching correspondence, on top of the profile that BaseListAdapter binds. A tap opens
 * InboxActivity for that correspondence. A long press opens a bottom sheet, and the Block or
 * Delete choice comes back through performAction. actionItemId is shared state: the long-press
 * listener sets it, and both action methods read it when they send their request. After the server
 * confirms, the matching DataManager call runs and every row is redrawn; a failure only shows an
 * error notification.
 */
package net.taltetix.app.adapters.listadapters

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import io.realm.OrderedRealmCollection
import net.taltetix.app.R
import net.taltetix.app.activities.InboxActivity
import net.taltetix.app.core.BottomSheetAction
import net.taltetix.app.core.BottomSheetDelegate
import net.taltetix.app.core.BottomSheetSpec
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.DialogManager
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.core.network.APICallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.models.RealmBriefUser
import net.taltetix.app.models.RealmCorrespondence

/**
 * Each row's counters come from `correspondences` at the same position as the profile in
 * `profiles`, so both collections must share order and length.
 */
class InboxListAdapter(private val activity: Activity,
                       private var correspondences: OrderedRealmCollection<RealmCorrespondence>,
                       profiles: OrderedRealmCollection<RealmBriefUser>):
        BaseListAdapter(activity, profiles, R.layout.li_lady_inbox), BottomSheetDelegate {

    /**
     * Position of the row last long-pressed; it starts at 0 and only the long-press listener
     * changes it.
     */
    private var actionItemId = 0
    /**
     * Choices offered in the bottom sheet; each tag is the constant's name, such as "BLOCK", and
     * performAction matches the returned string against it.
     */
    enum class Actions(override val title: String): BottomSheetAction {

        BLOCK("Block"),
        DELETE("Delete");

        override val tag: String
            get() = this.toString()
    }

    /**
     * Request code for startActivityForResult on a row tap; the result goes to the activity, not
     * to this adapter.
     */
    private val REQUEST_SEND_LETTER = 3

    override fun onBindViewHolder(holderBase: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holderBase, position)
        // The base adapter may still bind rows while `correspondences` is empty, so indexing it
        // here would throw.
        if (correspondences.isEmpty()) {
            return
        }
        holderBase.itemView.findViewById<TextView>(R.id.first_value)?.text = correspondences[position].unread.toString()
        holderBase.itemView.findViewById<TextView>(R.id.second_value)?.text = correspondences[position].total.toString()

        holderBase.itemView.setOnLongClickListener (object: View.OnLongClickListener{
            override fun onLongClick(p0: View?): Boolean {
                createBottomSheet()
                // Remembers which row opened the sheet; performAction later acts on
                // `correspondences[actionItemId]`.
                actionItemId=holderBase.adapterPosition
                // Returning true consumes the long press, so the row's click listener does not
                // also fire.
                return true
            }
        })
        holderBase.itemView.setOnClickListener {
            val inboxIntent = Intent(activity, InboxActivity::class.java)

            // Uses the position captured when the row was bound, not adapterPosition, so the row
            // opens the correspondence from its last bind.
            inboxIntent.putExtra("id", correspondences[position].id)
            // A null profile puts a null NAME extra into the intent.
            inboxIntent.putExtra("NAME", correspondences[position].profile?.firstName)

            activity.startActivityForResult(inboxIntent, REQUEST_SEND_LETTER)
        }
    }

    fun createBottomSheet() {

        // This adapter is passed as the sheet's delegate, so the chosen action returns to
        // performAction.
        val actions: Array<BottomSheetAction> = arrayOf(Actions.BLOCK,
                Actions.DELETE)
        DialogManager.shared.showModalBottomSheet(activity, BottomSheetSpec(this, actions))
    }

    /**
     * Any tag other than the two defined ones is ignored.
     */
    override fun performAction(action: String) {
        if(action == Actions.BLOCK.tag){
            onBlockAction()
        }
        else if(action == Actions.DELETE.tag){
            onDeleteAction()
        }

    }

    fun onBlockAction(){
        // Read before the request, as in onDeleteAction, so the success callback blocks the
        // correspondent that was sent even if `actionItemId` changes meanwhile.
        val correspondence = correspondences[actionItemId]
        ServerAPI.shared.manageBlackList(correspondence.id, ServerAPI.ManageActions.Actions_ADD, object : APICallback<Any>{
            override fun onSuccess(data: Any?) {
                // Both !! operators throw if the correspondence has no profile or the profile has
                // no id.
                DataManager.getInstance().blockCorrespondence(correspondence.profile!!.id!!)
                // Redraws every row rather than one position, so the list reflects whatever
                // DataManager changed.
                notifyDataSetChanged()
            }

            override fun onFailure(code: Int, message: String?) {
                NotificationsManager.showErrorNotification(code, message, activity)
            }

        })
    }


    fun onDeleteAction() {
        // The id is copied before the request, so a later long press cannot change which
        // conversation the success callback deletes.
        val conversationId = correspondences[actionItemId].id
        ServerAPI.shared.deleteLetters(conversationId, object : APICallback<Any> {
            override fun onSuccess(data: Any?) {
                DataManager.getInstance().deleteCorrespondence(conversationId)
                notifyDataSetChanged()
            }

            override fun onFailure(code: Int, message: String?) {
                NotificationsManager.showErrorNotification(code, message, activity)
            }
        })
    }
}
