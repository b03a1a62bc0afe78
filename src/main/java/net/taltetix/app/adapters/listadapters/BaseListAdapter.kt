/*
 * Binds a list of brief users into rows inflated from a layout the caller chooses, and sends taps
 * on a row to a profile or chat screen. The adapter holds the collection reference and does the
 * inflation. Each BaseViewHolder fills its row from one user on every bind, using the shared
 * DataManager to check whether that user's conversation has a stream. Tapping a row opens
 * ProfileActivity. The online and video icons, when the layout has them, open ChatActivity.
 */
package net.taltetix.app.adapters.listadapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import io.realm.OrderedRealmCollection
import net.taltetix.app.R
import net.taltetix.app.activities.ChatActivity
import net.taltetix.app.activities.ProfileActivity
import net.taltetix.app.core.DataManager
import net.taltetix.app.extensions.getAddress
import net.taltetix.app.extensions.getAge
import net.taltetix.app.extensions.getSmallProfilePhoto
import net.taltetix.app.extensions.setGone
import net.taltetix.app.extensions.setVisible
import net.taltetix.app.models.RealmBriefUser

/**
 * Shows a Realm collection of brief users with the given row layout. Subclasses may pass the same
 * collection object they keep, so in-place changes here (clearItems) are seen by them too.
 */
open class BaseListAdapter(context: Context, protected var briefUsers: OrderedRealmCollection<RealmBriefUser>, private var layout: Int) :
    RecyclerView.Adapter<BaseListAdapter.BaseViewHolder>() {

    /**
     * Kept from the constructor and passed to every bind, so chat screens start from this context
     * rather than from the row view's own context.
     */
    private val currentContext: Context = context

    /**
     * Every view type uses the one layout given to the constructor, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun getItemCount(): Int {
        return briefUsers.size
    }

    override fun onBindViewHolder(holderBase: BaseViewHolder, position: Int) {
        // Reads from whichever collection is held now, which setItems may have swapped since the
        // last bind.
        val briefUser: RealmBriefUser = briefUsers[position]
        holderBase.bindItem(briefUser, currentContext)
    }

    fun clearItems() {
        // Empties the held collection itself, not a copy, so a subclass holding the same object
        // sees it empty too; the whole list is then redrawn.
        briefUsers.clear()
        notifyDataSetChanged()
    }

    /**
     * Swaps the reference to the given collection instead of clearing and refilling the one held,
     * which may be a managed Realm collection or the very one passed in.
     */
    fun setItems(items: OrderedRealmCollection<RealmBriefUser>) {
        briefUsers = items
        notifyDataSetChanged()
    }

    open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        open fun bindItem(user: RealmBriefUser, context: Context) {
            // Looks up an existing conversation only; when there is none the result is null and
            // the user counts as having no stream, which hides the video icon.
            val conversation = DataManager.getInstance().conversationWithoutAutocreate(user.id)
            val hasStream = conversation?.hasStream ?: false
            val statusIconRes = if (user.isOnline) R.drawable.ic_online else R.drawable.ic_offline

            itemView.setOnClickListener { setOnClickAction(user) }
            itemView.findViewById<TextView>(R.id.tv_id).text = "id: ${user.id}"
            itemView.findViewById<TextView>(R.id.tv_first_name).text = user.firstName
            setVisible(itemView.findViewById<ImageView>(R.id.iv_is_favortie), user.isFavorite)
            itemView.findViewById<TextView>(R.id.tv_location).text = user.getAddress()
            itemView.findViewById<TextView>(R.id.tv_age).text = "${user.getAge()} years"
            // iv_status is used without a null check, so every row layout given to this adapter
            // must contain it; the online and video icons below are optional and skipped when
            // absent.
            itemView.findViewById<ImageView>(R.id.iv_status).setImageResource(statusIconRes)
            itemView.findViewById<ImageView>(R.id.iv_is_online)?.let { setVisible(it, user.isOnline) }
            itemView.findViewById<ImageView>(R.id.iv_has_video)?.let { setGone(it, !hasStream) }
            itemView.findViewById<ImageView>(R.id.iv_is_online)?.setOnClickListener {
                startChatActivity(user, context)
            }
            itemView.findViewById<ImageView>(R.id.iv_has_video)?.setOnClickListener {
                startChatActivity(user, context)
            }

            // Loads the small profile photo asynchronously into the rounded image, showing the
            // placeholder while it loads.
            Picasso.get()
                .load(user.getSmallProfilePhoto())
                .placeholder(R.drawable.ic_lady_placeholder).into(itemView.findViewById<RoundedImageView>(R.id.iv_profile))
        }

        private fun startChatActivity(briefUser: RealmBriefUser, context: Context) {
            val intent = Intent(context, ChatActivity::class.java)
            // The whole user goes under PROFILE, so putExtra accepts RealmBriefUser only because
            // it is serializable or parcelable.
            intent.putExtra("PROFILE", briefUser)
            context.startActivity(intent)
        }

        private fun setOnClickAction(briefUser: RealmBriefUser) {
            val context = itemView.context
            val profileIntent = Intent(context, ProfileActivity::class.java)
            // The profile screen gets just the id and favorite flag, unlike the chat screen, which
            // gets the whole user.
            profileIntent.putExtra("id", briefUser.id)
            profileIntent.putExtra("favorite", briefUser.isFavorite)

            itemView.context.startActivity(profileIntent)
        }
    }
}
