/*
 * Manages an editable grid of at most five photo items: server photos, freshly picked local
 * images, and an empty add slot at the end while there is room. The empty slot's button asks the
 * delegate for an image source. The caller then puts the picked Uri into the last item with
 * setImageURI, and may open another slot with addNewPhotoItemIfNeeded. Deleting keeps the cap of
 * five and reports each removal to the delegate.
 */
package net.taltetix.app.adapters.listadapters

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.arasthel.spannedgridlayoutmanager.SpanLayoutParams
import com.arasthel.spannedgridlayoutmanager.SpanSize
import com.squareup.picasso.Picasso
import net.taltetix.app.R
import net.taltetix.app.extensions.getPhotoURL
import net.taltetix.app.extensions.setVisible
import net.taltetix.app.models.PhotoItem

class EditPhotoListAdapter(private val photos: ArrayList<Int>? = null) :
    RecyclerView.Adapter<EditPhotoListAdapter.ViewHolder>() {

    private var photoList: MutableList<PhotoItem>
    var delegate : UploadItemDelegate? = null

    init {
        // For example, three ids give four items with the slot last, five ids give five photos and
        // no slot, and no ids give just the slot.
        photoList = photos?.map { PhotoItem(it) }?.toMutableList() ?: ArrayList()
        // An item with id -1 is the "add photo" slot
        if(photoList.size < 5) photoList.add(PhotoItem(-1))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.li_edit_photo, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int { return photoList.size }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = photoList[position]
        holder.bindItem(item, position)

        holder.itemView.findViewById<ImageView>(R.id.iv_action_button).setOnClickListener {
            // Only the empty slot asks for a source; a picked photo without a server id yet is
            // deleted like any other, once its upload is over.
            if(item.id == -1 && item.uri == null) {
                delegate?.showSourceSelectionView()
            } else if(!item.isLoading) {
                deleteItem(item)
            }
        }
    }

    /**
     * Fills the last item, normally the add slot, with the picked image and returns it so the
     * caller can follow its upload; from then on that item is drawn as a photo.
     */
    fun setImageURI(data: Uri) : PhotoItem  {
        photoList.last().uri = data
        notifyItemChanged(photoList.size - 1)
        return photoList.last()
    }

    fun addNewPhotoItemIfNeeded() {
        if(photoList.size == 5) return
        photoList.add(PhotoItem(-1))
        notifyItemInserted(photoList.size - 1)
    }

    fun deleteItem(photo: PhotoItem) {
        val index = photoList.indexOf(photo)
        if(index < 0) return
        // Full with a trailing slot, for example four photos and a slot: removing one photo leaves
        // three photos and the slot, so no new slot is needed.
        if(photoList.size == 5 && photoList.last().id == -1) {
            photoList.removeAt(index)
            delegate?.OnItemRemove(photo)
            notifyDataSetChanged()
            return
        }

        // Full with five photos: a slot is appended first, six items briefly, so after the removal
        // the grid holds four photos and the slot.
        if(photoList.size == 5) {
            photoList.add(PhotoItem(-1))
            notifyItemInserted(photoList.size - 1)
        }

        photoList.removeAt(index)
        notifyDataSetChanged()
        delegate?.OnItemRemove(photo)
    }

    fun isItemUploading(): Boolean {
        for(photo in photoList) {
            if(photo.isLoading) return true
        }
        return false
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItem(item: PhotoItem, index: Int) {
            // The first item spans two columns and two rows of the spanned grid; every other item
            // takes one cell.
            val spanSize = if (index == 0) 2 else 1
            itemView.layoutParams = SpanLayoutParams(SpanSize(spanSize, spanSize))

            val container = itemView.findViewById<FrameLayout>(R.id.edit_photo_container)
            container.clipToOutline = true
            // An item with no positive id and no picked Uri is drawn as the empty add slot, with
            // no number and the add icon.
            if(item.id <= 0 && item.uri == null) {

                setVisible(itemView.findViewById<ImageView>(R.id.iv_photo), false)
                setVisible(itemView.findViewById<ImageView>(R.id.iv_photo_placeholder), true)

                itemView.findViewById<TextView>(R.id.tv_number).text = ""
                itemView.findViewById<ImageView>(R.id.iv_action_button).setImageResource(R.drawable.ic_add_photo)

            } else {
                // Items with a positive id load from their server URL, and a picked photo without
                // an id yet shows its local Uri.
                if(item.id > 0) {
                    Picasso.get()
                        .load(item.getPhotoURL())
                        .into(itemView.findViewById<ImageView>(R.id.iv_photo))
                }  else {
                    itemView.findViewById<ImageView>(R.id.iv_photo).setImageURI(item.uri)
                }

                setVisible(itemView.findViewById<ImageView>(R.id.iv_photo), true)
                setVisible(itemView.findViewById<ImageView>(R.id.iv_photo_placeholder), false)

                itemView.findViewById<TextView>(R.id.tv_number).text = (index + 1).toString()
                itemView.findViewById<ImageView>(R.id.iv_action_button).setImageResource(R.drawable.ic_delete_photo)
            }
            setVisible(itemView.findViewById<ProgressBar>(R.id.pb_uploading), item.isLoading)
        }
    }
}
