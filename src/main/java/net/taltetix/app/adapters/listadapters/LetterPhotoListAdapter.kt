/*
 * Keeps the photo slots of a letter being written, up to maxElements, where a trailing slot with
 * no uri serves as the add button. Tapping an empty slot asks the delegate to show the source
 * picker. setImageURI then fills the last slot, and addNewPhotoItemIfNeeded appends a fresh empty
 * slot unless the list is full or already ends with one. Items whose id is -1, as every new slot
 * starts, are left out of getIdList and kept by clearItems. Deleting is refused while an item's
 * isLoading is set, and isItemUploading reports whether any item is in that state.
 */
package net.taltetix.app.adapters.listadapters

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import net.taltetix.app.R
import net.taltetix.app.extensions.setVisible
import net.taltetix.app.models.PhotoItem

class LetterPhotoListAdapter: RecyclerView.Adapter<LetterPhotoListAdapter.ViewHolder>(){

    /**
     * Receives removal notices and source-picker requests; while it is null, taps only change the
     * local list.
     */
    var delegate: UploadItemDelegate? = null

    private val photoList = mutableListOf<PhotoItem>()

    /**
     * Counts the empty slot too: [empty] becomes [photo, empty] after one image, then [photo,
     * photo] with no slot left. isListFilled is already true at [photo, empty].
     */
    var maxElements = 2



    init {
        // Starts with one empty slot, id -1, so the first row offers adding a photo.
        photoList.add(PhotoItem(-1))
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = photoList[position]

        holder.bindItem(item)

        // Set after bindItem, so this replaces the delete listener bindItem attaches, keeps its
        // guard against an upload in progress, and also tells the delegate.
        holder.itemView.findViewById<ImageView>(R.id.iv_action_button_attachment).setOnClickListener {
            if (!item.isLoading) {
                deleteItem(item)
                delegate?.OnItemRemove(item)
            }
        }
        holder.itemView.setOnClickListener{
            // Only empty slots open the picker; this listener replaces the one bindItem sets, so
            // tapping a filled photo does nothing.
            if(item.uri == null) {
                delegate?.showSourceSelectionView()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.li_edit_photo_attachment, parent, false))
    }

    override fun getItemCount(): Int {
        return photoList.size
    }

    fun isListFilled(): Boolean{
        return photoList.size == maxElements
    }

    /**
     * Fills the last slot, expected to be the empty one, and returns that same item so the caller
     * can update it later.
     */
    fun setImageURI(data: Uri): PhotoItem{
        photoList.last().uri = data
        notifyItemChanged(photoList.size-1)
        return photoList.last()
    }

    fun addNewPhotoItemIfNeeded(){

        if(photoList.size == maxElements)
            return
        // The size check keeps last() from throwing on an empty list.
        if(photoList.size != 0 && photoList.last().uri == null)
            return

        photoList.add(PhotoItem(-1))
        notifyItemInserted(photoList.size-1)

    }

    fun deleteItem(photo: PhotoItem){
        val index = photoList.indexOf(photo)
        // An item not found in the list is ignored.
        if(index < 0) return
        else{
            photoList.removeAt(index)
            // Adds an empty slot if the removal left none; the following notifyDataSetChanged
            // covers both the removal and any insert.
            addNewPhotoItemIfNeeded()
            notifyDataSetChanged()
        }
    }

    fun clearItems(){

        val itemsRemove = mutableListOf<PhotoItem>()
        for(item in photoList){
            if(item.id != -1){
                itemsRemove.add(item)
            }
        }

        // Removes every item with an id other than -1; an item with a uri but id -1 stays.
        photoList.removeAll(itemsRemove)
        notifyDataSetChanged()

        // Runs after the full refresh, and its own notifyItemInserted reports the new empty slot.
        addNewPhotoItemIfNeeded()
    }

    fun isItemUploading() : Boolean{
        for (item in photoList){
            if(item.isLoading){
                return true
            }
        }
        return false
    }

    fun getIdList(): List<Int>{
        val idList = mutableListOf<Int>()
        for (item in photoList){
            if(item.id != -1) {
                idList.add(item.id)
            }
        }
        return idList
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        fun bindItem(item: PhotoItem) {

            if(item.uri != null) {

                itemView.findViewById<RoundedImageView>(R.id.iv_photo_placeholder_attachment).setImageURI(item.uri)
                itemView.findViewById<ImageView>(R.id.iv_action_button_attachment).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.iv_action_button_attachment).setImageResource(R.drawable.ic_delete_photo)

                itemView.setOnClickListener {
                    if (!item.isLoading && (item.uri != null || item.id != -1)) {
                        deleteItem(item)
                    }
                }
            }
            else{
                itemView.findViewById<RoundedImageView>(R.id.iv_photo_placeholder_attachment).setImageResource(R.drawable.ic_photo_shape)
                itemView.findViewById<ImageView>(R.id.iv_action_button_attachment).visibility = View.GONE
            }


            // The progress bar follows isLoading only when the row is bound, so a change to
            // isLoading shows after the next rebind.
            itemView.findViewById<ProgressBar>(R.id.pb_uploading_attachment).setVisible(item.isLoading)


            itemView.findViewById<ImageView>(R.id.iv_action_button_attachment).setOnClickListener {
                if (!item.isLoading)
                    deleteItem(item)
            }
        }

    }
}
