/*
 * Shows a letter's attachment ids as thumbnails, and a tap on a thumbnail opens GalleryActivity.
 * The init block turns each id into a PhotoItem with a full-size URL once, so later changes to the
 * attachments collection change neither photoList nor the item count. Binding loads each image
 * with Picasso. A tap sends the gallery the full URL list built from attachments, together with
 * the tapped position.
 */
package net.taltetix.app.adapters.listadapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import io.realm.OrderedRealmCollection
import io.realm.RealmList
import net.taltetix.app.R
import net.taltetix.app.activities.GalleryActivity
import net.taltetix.app.models.PhotoItem
import net.taltetix.app.models.PhotoType

class LetterAttachmentListAdapter (private val attachments: OrderedRealmCollection<Int>): RecyclerView.Adapter<LetterAttachmentListAdapter.ViewHolder>(){

    /**
     * One PhotoItem per attachment, in the same order, so a row position indexes both photoList
     * and the gallery's URL list.
     */
    private val photoList = mutableListOf<PhotoItem>()

    init {
        for (item in attachments){
            photoList.add(PhotoItem(item, PhotoType.attachmentFull, Uri.parse(PhotoType.attachmentFull.url(item))))
        }
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bindItem(photoList[position])

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.li_letter_attachment, parent, false))
    }

    override fun getItemCount(): Int {
        return photoList.size
    }


    fun startGallery(context: Context, index:Int){
        val gallery = Intent(context, GalleryActivity::class.java)
        // Both casts throw ClassCastException unless attachments is a RealmList and urls returns
        // an ArrayList.
        val list = PhotoType.attachmentFull.urls(attachments as RealmList<Int>) as ArrayList<String>

        gallery.putStringArrayListExtra("URLS", list)
        gallery.putExtra("INDEX", index)

        (context as Activity).startActivity(gallery)
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        fun  bindItem(item: PhotoItem){

            // A row without a uri gets no image load and no click listener.
            if(item.uri != null){
                Picasso.get()
                        .load(item.uri)
                        .placeholder(R.drawable.ic_photo_shape)
                        .error(R.drawable.ic_photo_shape)
                        .into(itemView.findViewById<RoundedImageView>(R.id.iv_photo_placeholder_attachment))

                itemView.findViewById<FrameLayout>(R.id.edit_photo_container).setOnClickListener {
                    // adapterPosition is read at tap time, so the index matches the current row's
                    // place in the URL list.
                    startGallery(itemView.context, adapterPosition)
                }
            }
        }
    }
}
