/*
 * Shows blocked users in the online/favorite row layout with the online and video icons hidden,
 * and lets a long press unblock a user. A long press records the row position and opens a bottom
 * sheet whose only action is Unblock. The sheet calls performAction with the chosen tag, which
 * unblocks the user at that position through DataManager.
 */
package net.taltetix.app.adapters.listadapters

import android.content.Context
import android.widget.ImageView
import io.realm.OrderedRealmCollection
import net.taltetix.app.R
import net.taltetix.app.core.BottomSheetAction
import net.taltetix.app.core.BottomSheetDelegate
import net.taltetix.app.core.BottomSheetSpec
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.DialogManager
import net.taltetix.app.extensions.setVisible
import net.taltetix.app.models.RealmBriefUser

class BlockedUserAdapter(val context: Context, private var users: OrderedRealmCollection<RealmBriefUser>)
    : BaseListAdapter(context, users, R.layout.li_lady_online_fav), BottomSheetDelegate {

    enum class Actions(override val title: String) : BottomSheetAction {
        UNBLOCK("Unblock");

        /**
         * An enum's toString gives the constant name, so the tag matched in performAction is
         * UNBLOCK while the sheet shows the title Unblock.
         */
        override val tag: String
            get() = toString()
    }

    private var actionItemId = 0

    override fun onBindViewHolder(holderBase: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holderBase, position)

       // Runs after the base bind, because that bind sets these icons' visibility from the user's
       // state; hiding them here overrides it.
       holderBase.itemView.findViewById<ImageView>(R.id.iv_has_video)?.let { setVisible(it, false) }
       holderBase.itemView.findViewById<ImageView>(R.id.iv_is_online)?.let { setVisible(it, false) }

        holderBase.itemView.setOnLongClickListener {
            createBottomSheet()
            actionItemId = holderBase.adapterPosition
            true
        }
    }

    fun createBottomSheet() {
        val actions = arrayOf<BottomSheetAction>(Actions.UNBLOCK)
        DialogManager.shared.showModalBottomSheet(context, BottomSheetSpec(this, actions))
    }

    override fun performAction(action: String) {
        if (action == Actions.UNBLOCK.tag) onUnblockAction()
    }

    fun onUnblockAction() {
        DataManager.getInstance(context).unblockUser(users[actionItemId].id)
    }
}
