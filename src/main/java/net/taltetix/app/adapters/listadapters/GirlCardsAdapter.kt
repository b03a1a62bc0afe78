/*
 * Supplies card views for a swipeable stack and drives the like and delete overlays on those
 * cards. getView inflates or reuses a card, records its holder by position, binds the name and ID,
 * and loads the photo from Picasso's cache first, going to the network only if that fails, then
 * scales the photo once it is laid out. The swipe code calls showLike, showDelete or
 * hideLikeAndDelete with a position, and these reach the card only through the holder map, which
 * updateData and clearListOfHolders empty. Taps on the name or ID go to the host activity when it
 * implements GirlsCardAdapterDelegate.
 */
package net.taltetix.app.adapters.listadapters

import android.app.Activity
import android.content.Context
import android.graphics.Matrix
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import java.util.ArrayList

import net.taltetix.app.R
import net.taltetix.app.extensions.getSweetOrHotGirlPhoto
import net.taltetix.app.models.SweetOrHotGirl

/**
 * Feeds swipeable girl cards and keeps the holder bound to each position so swipe progress can
 * drive the like and delete overlays.
 */
class GirlCardsAdapter(private val activity: Activity, private var data: ArrayList<SweetOrHotGirl>) : BaseAdapter() {

    /**
     * Entries are never removed one at a time; when a position is missing, the overlay methods
     * return without doing anything.
     */
    private val holders = HashMap<Int, ViewHolder>()

    interface GirlsCardAdapterDelegate {
        fun onCardClicked(position: Int)
    }

    private var girlsCardAdapterDelegate: GirlsCardAdapterDelegate? = null

    init {
        // If the activity does not implement the interface, the delegate stays null and taps on
        // the name and ID do nothing.
        if (activity is GirlsCardAdapterDelegate) {
            girlsCardAdapterDelegate = activity
        }
    }

    override fun getCount(): Int {
        return data.size
    }

    fun updateData(data: ArrayList<SweetOrHotGirl>) {
        this.data = data
        // The old entries map positions of the previous list, so they are dropped before the
        // redraw.
        holders.clear()
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): SweetOrHotGirl {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the id, so an id does not follow its item when the list is
        // replaced.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = inflater.inflate(R.layout.item_girl_card, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            view = convertView
        }

        // The holder last bound to each position, recycled ones included. The overlay methods look
        // the card up here by its position.
        holders[position] = holder

        // The listeners are set on every bind so that a reused view reports its current position.
        holder.name.setOnClickListener {
            girlsCardAdapterDelegate?.onCardClicked(position)
        }

        holder.id.setOnClickListener {
            girlsCardAdapterDelegate?.onCardClicked(position)
        }

        if (count < position) {
            return view
        }

        holder.name.text = getItem(position).profile.firstName
        holder.id.text = "ID: " + getItem(position).profile.id
        val url = getItem(position).getSweetOrHotGirlPhoto()

        // Try the cached image first, fall back to loading from the network
        Picasso.get().load(url).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.ic_lady_placeholder).into(holder.avatar, object : com.squareup.picasso.Callback{
            override fun onSuccess() {
                scaleAvatar(holder)
            }

            override fun onError(e: Exception?) {
                // The list may have been replaced or shortened while the cached load was running,
                // so this stops if the position no longer exists.
                if (count <= position) { return }
                // The retry drops the offline policy and reads the item again from the current
                // list.
                Picasso.get().load(this@GirlCardsAdapter.getItem(position).getSweetOrHotGirlPhoto()).placeholder(R.drawable.ic_lady_placeholder).into(holder.avatar, object : com.squareup.picasso.Callback{
                    override fun onSuccess() {
                        scaleAvatar(holder)
                    }

                    // If the network load also fails, the placeholder stays and no scaling runs.
                    override fun onError(e: Exception?) {

                    }

                })
            }

        })

        return view
    }

    // Scales the avatar to fill the view (center-crop horizontally, top-aligned)
    fun scaleAvatar(holder: ViewHolder) {
        holder.avatar.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                // Worked example: a 300x400 view and a 600x600 drawable give scale max(0.5, 0.667)
                // = 0.667, a scaled width of 400 and dx = (300 - 400) / 2 = -50, which crops 50
                // pixels on each side; with no vertical shift the top edge stays in place.
                val viewWidth = holder.avatar.measuredWidth
                val viewHeight = holder.avatar.measuredHeight

                val drawable = holder.avatar.drawable

                if (drawable != null) {
                    val nw = drawable.intrinsicWidth.toFloat()
                    val nh = drawable.intrinsicHeight.toFloat()

                    val scale = Math.max(viewWidth / nw, viewHeight / nh)
                    val dx = (viewWidth - nw * scale) / 2

                    val matrix = Matrix()
                    matrix.setScale(scale,scale)

                    matrix.postTranslate(dx,0f)

                    holder.avatar.scaleType = ImageView.ScaleType.MATRIX
                    holder.avatar.imageMatrix = matrix
                }

                // The listener is removed after its first layout pass, even when there is no
                // drawable, so each scaleAvatar call applies the matrix at most once.
                holder.avatar.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Stored as the view's tag so that getView gets the holder back when the view is reused.
     */
    inner class ViewHolder(view: View) {
        var avatar: ImageView
        var name: TextView
        var id: TextView
        var imageLike: ImageView
        var imageDelete: ImageView

        init {
            avatar = view.findViewById<ImageView>(R.id.avatar)
            imageLike = view.findViewById<ImageView>(R.id.item_image_like)
            imageDelete = view.findViewById<ImageView>(R.id.item_image_delete)
            name = view.findViewById<TextView>(R.id.name)
            id = view.findViewById<TextView>(R.id.girl_id)
        }
    }

    fun clearListOfHolders() {
        // Until getView binds positions again, the overlay methods find no holder and do nothing.
        holders.clear()
    }

    fun showLike(position: Int, progress: Float) {
        val holder = holders[position] ?: return

        // Only one overlay is visible at a time.
        holder.imageLike.visibility = View.VISIBLE
        holder.imageDelete.visibility = View.INVISIBLE

        // Opacity rises 2.3 times as fast as progress and is capped at 1: progress 0.2 gives 0.46,
        // and progress 0.5 gives 1.15, which is clamped to 1.
        val opacity = progress * 2.3f
        holder.imageLike.alpha = if (opacity <= 1f) opacity else 1f
    }

    fun showDelete(position: Int, progress: Float) {
        val holder = holders[position] ?: return

        holder.imageDelete.visibility = View.VISIBLE
        holder.imageLike.visibility = View.INVISIBLE

        // Uses the absolute value, so a negative progress such as -0.3 also gives 0.69.
        val opacity = Math.abs(progress * 2.3f)
        holder.imageDelete.alpha = if (opacity <= 1f) opacity else 1f
    }

    fun hideLikeAndDelete(position: Int) {
        val holder = holders[position] ?: return

        // Hides both overlays but leaves their alpha as last set; the show methods set it again.
        holder.imageDelete.visibility = View.INVISIBLE
        holder.imageLike.visibility = View.INVISIBLE
    }
}
