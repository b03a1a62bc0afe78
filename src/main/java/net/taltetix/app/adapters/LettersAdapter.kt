/*
 * Shows one conversation with a female profile as a scrolling list: each stored letter becomes a
 * sent or received row, and each call to increaseItemsCount adds a trailing composer row for
 * writing a new letter. The live Realm collection supplies the letter rows and refreshes the list
 * when it changes, while itemsCount adds the rows past it. The composer shares attachmentAdapter
 * with the outer class. The host feeds picked photos in through setImageUri and uploadPhoto, and
 * sendLetter sends the ids that adapter lists. After a successful send, the new letter is stored
 * through DataManager, and the composer's text and attachments are cleared.
 */
package net.taltetix.app.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Matrix
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.realm.OrderedRealmCollection
import io.realm.RealmList
import io.realm.RealmRecyclerViewAdapter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.taltetix.app.R
import net.taltetix.app.activities.ProfileActivity
import net.taltetix.app.adapters.listadapters.LetterAttachmentListAdapter
import net.taltetix.app.adapters.listadapters.LetterPhotoListAdapter
import net.taltetix.app.adapters.listadapters.UploadItemDelegate
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.core.network.APICallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.core.network.UploadCallback
import net.taltetix.app.extensions.getFormattedDate
import net.taltetix.app.extensions.setPresent
import net.taltetix.app.models.Letter
import net.taltetix.app.models.PhotoItem
import net.taltetix.app.models.PhotoType
import net.taltetix.app.models.RealmFemaleProfile
import net.taltetix.app.models.RealmOwnMaleProfile
import net.taltetix.app.models.UploadType

/**
 * The letters collection goes to RealmRecyclerViewAdapter with automatic updates and updates on
 * modification both on, so Realm changes refresh the rows. The upload and send callbacks cast
 * context to Activity, so those paths need an Activity as context.
 */
class LettersAdapter(
        internal var femaleProfile: RealmFemaleProfile,
        private var ownMaleProfile: RealmOwnMaleProfile,
        private var letters: OrderedRealmCollection<Letter>,
        internal val context: Context?)
    : RealmRecyclerViewAdapter<Letter, RecyclerView.ViewHolder>(letters, true, true) {

    /**
     * These three values let getItemViewType and onCreateViewHolder agree on which layout and
     * holder a row gets.
     */
    private val VIEW_TYPE_OUTGOING = 0x00
    private val VIEW_TYPE_RECEIVED = 0x01
    private val VIEW_TYPE_SEND = 0x02

    /**
     * Called when the user asks to add a photo, either from the first-photo placeholder or through
     * showSourceSelectionView; the host then hands the chosen image to setImageUri.
     */
    var attachmentsItemClickedDelegate: AttachmentsItemClickedDelegate? = null
    /**
     * There is a single instance for the adapter's lifetime. Every composer bind reattaches it, so
     * the photos picked so far survive rebinding.
     */
    internal val attachmentAdapter = LetterPhotoListAdapter()
    interface AttachmentsItemClickedDelegate {
        fun itemClicked()
    }

    /**
     * Rows past the letters: increaseItemsCount adds the composer row, and updateItemsCount drops
     * it. The letters are counted from the live collection, so a letter stored while the
     * conversation is open shows above the composer row.
     */
    private var itemsCount = 0

    /**
     * Example: with 3 letters and itemsCount 1, positions 0 to 2 read their letter's isOutgoing
     * flag, and position 3 has no letter, so it gets VIEW_TYPE_SEND.
     */
    override fun getItemViewType(position: Int): Int {
        // Any position with no letter behind it becomes the composer row, so a row exists only
        // while itemsCount is above zero.
        val isOutgoing = if (position < letters.size) letters[position].isOutgoing else null
        // A null flag means no letter backs the position; this is the only way to reach the
        // composer type.
        return when {
            isOutgoing != null && isOutgoing -> VIEW_TYPE_OUTGOING
            isOutgoing != null && !isOutgoing -> VIEW_TYPE_RECEIVED
            else -> VIEW_TYPE_SEND
        }
    }

    /**
     * The returned item is what the caller later passes to uploadPhoto together with the file, so
     * both calls must refer to the same item.
     */
    fun setImageUri(data: Uri): PhotoItem {
        val item = attachmentAdapter.setImageURI(data)
        attachmentAdapter.addNewPhotoItemIfNeeded()
        return item
    }
    /**
     * Marks the item as loading and redraws the strip before the request starts. On failure, an
     * error is shown and the item is removed. On success, the server's photo id goes into the item
     * and loading ends.
     */
    fun uploadPhoto(file: File, photoItem: PhotoItem) {
        photoItem.isLoading = true
        attachmentAdapter.notifyDataSetChanged()
        ServerAPI.shared.uploadImage(UploadType.attachment, file, object : UploadCallback(context as Activity) {
            override fun onFailure(code: Int, message: String) {
                NotificationsManager.showErrorNotification(code, message, context as Activity)
                attachmentAdapter.deleteItem(photoItem)
            }

            override fun onSuccess(photoId: Int) {
                photoItem.id = photoId
                photoItem.isLoading = false
                attachmentAdapter.notifyDataSetChanged()
            }
        })
    }
    /**
     * Drops every extra row at once. Nothing is notified here, so the caller must refresh the list
     * for the composer row to vanish.
     */
    fun updateItemsCount() {
        itemsCount = 0
    }
    /**
     * Each call adds one row and notifies nothing. Two calls give two composer rows, and both bind
     * the same shared attachmentAdapter.
     */
    fun increaseItemsCount() {
        itemsCount += 1
    }

    /**
     * Uses the letter's id, widened to Long, as the row id, looked up by position in the live
     * collection.
     */
    override fun getItemId(position: Int): Long {
        return letters[position].id.toLong()
    }

    /**
     * Example: 3 letters with itemsCount 1 gives 4 rows, and with itemsCount 0 gives 3.
     */
    override fun getItemCount(): Int {
        return letters.size + itemsCount
    }

    /**
     * Any type other than received or outgoing inflates the composer layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            VIEW_TYPE_RECEIVED -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_inbox_received, parent, false)
                return ReceivedViewHolder(view)
            }

            VIEW_TYPE_OUTGOING -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_inbox_sent, parent, false)
                return SentViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.element_send_letter, parent, false)
                return NewMessageViewHolder(view)
            }
        }
    }

    /**
     * The type is worked out again from the position, and letters[position] is read only in the
     * two letter branches, since the composer row has no letter.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        when (viewType) {
            VIEW_TYPE_RECEIVED -> (holder as ReceivedViewHolder).bind(letters[position])
            VIEW_TYPE_OUTGOING -> (holder as SentViewHolder).bind(letters[position])
            else -> (holder as NewMessageViewHolder).bind()
        }
    }

    /**
     * Binds an outgoing letter, labelled with the user's own first name and photo.
     */
    inner class SentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(letter: Letter) {
            val nameLettersInfo = itemView.findViewById<TextView>(R.id.nameLISentEditText)
            nameLettersInfo.text = ownMaleProfile.firstName
            val dateSentInfo = itemView.findViewById<TextView>(R.id.dateSentEditText)
            dateSentInfo.text = letter.getFormattedDate()
            itemView.findViewById<TextView>(R.id.sentLetterTextView).text = letter.text
            val attachments = letter.attachments
            // Attachments get a new horizontal list adapter on each bind. The list is hidden
            // otherwise, so a reused row does not keep an earlier letter's attachments.
            if (attachments != null && !attachments.isEmpty()) {
                itemView.findViewById<RecyclerView>(R.id.attachmentOutgoingRecyclerView).layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
                val adapter = LetterAttachmentListAdapter(attachments)
                itemView.findViewById<RecyclerView>(R.id.attachmentOutgoingRecyclerView).adapter = adapter
                itemView.findViewById<RecyclerView>(R.id.attachmentOutgoingRecyclerView).visibility = View.VISIBLE
            } else {
                itemView.findViewById<RecyclerView>(R.id.attachmentOutgoingRecyclerView).visibility = View.GONE
            }

            // After Picasso sets the photo, scaling waits for the next layout pass, because the
            // view's measured size may still be zero when onSuccess runs.
            Picasso.get().load(PhotoType.manSmall.url(ownMaleProfile.profilePhoto))
                    .placeholder(R.drawable.ic_man_placeholder)
                    .into(itemView.findViewById<AppCompatImageView>(R.id.avatarSentInboxImageView), object : Callback {

                        override fun onSuccess() {
                            val imageV = itemView.findViewById<AppCompatImageView>(R.id.avatarSentInboxImageView)
                            imageV.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                                override fun onGlobalLayout() {
                                    val avatar = itemView.findViewById<AppCompatImageView>(R.id.avatarSentInboxImageView)
                                    val viewWidth = avatar.measuredWidth
                                    val viewHeight = avatar.measuredHeight
                                    val drawable = avatar.drawable
                                    if (drawable != null) {
                                        val imageWidth = drawable.intrinsicWidth
                                        val imageHeight = drawable.intrinsicHeight
                                        // The larger of the two ratios makes the image cover the
                                        // whole view. Example: a 100x100 view and a 200x100 image
                                        // give scaleX 0.5 and scaleY 1.0, so the scale is 1.0.
                                        val scaleX = viewWidth / imageWidth.toFloat()
                                        val scaleY = viewHeight / imageHeight.toFloat()
                                        val scale = Math.max(scaleX, scaleY)
                                        val matrix = Matrix()
                                        matrix.setScale(scale, scale)
                                        // This centres the image horizontally. Continuing the
                                        // example, (100 - 200 * 1.0) / 2 = -50 crops 50 pixels
                                        // from each side, and shiftY 0 keeps the top edge, so any
                                        // vertical overflow is cut from the bottom.
                                        val shiftX = (viewWidth - imageWidth * scale) / 2
                                        val shiftY = 0f
                                        matrix.postTranslate(shiftX, shiftY)
                                        avatar.imageMatrix = matrix
                                    }
                                    // Removing the listener makes the matrix run once per
                                    // successful load, not on every later layout.
                                    avatar.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                }
                            })
                        }

                        override fun onError(e: Exception) {

                        }
                    })
        }
    }

    /**
     * Binds an incoming letter, labelled with the female profile's name and photo; a payable
     * letter shows a read button and hides its attachments.
     */
    inner class ReceivedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(letter: Letter) {
            val nameLettersInfo = itemView.findViewById<TextView>(R.id.nameReceivedEditText)
            nameLettersInfo.text = femaleProfile.firstName
            val dateReceivedInfo = itemView.findViewById<TextView>(R.id.dateReceivedEditText)
            dateReceivedInfo.text = letter.getFormattedDate()
            itemView.findViewById<TextView>(R.id.receivedLetterTextView).text = letter.text
            // The visibility is set in both branches, so a reused row never keeps the previous
            // letter's button state.
            if (!letter.isPayable) {
                itemView.findViewById<Button>(R.id.readLetterButton).visibility = View.GONE
            } else {
                itemView.findViewById<Button>(R.id.readLetterButton).visibility = View.VISIBLE
            }
            // The listener is replaced on each bind, and captures this bind's letter. After
            // readLetter, notifyItemChanged rebinds the row at its current adapter position.
            itemView.findViewById<Button>(R.id.readLetterButton).setOnClickListener {
                DataManager.getInstance(context).readLetter(letter.id, letter.correspondendId)
                notifyItemChanged(adapterPosition)
            }
            // Runs on every bind of the top row when the letter is not payable; a free letter is
            // neither stored nor followed by a balance update.
            if (adapterPosition == 0 && !letter.isPayable) DataManager.getInstance(context).readLetter(letter.id, letter.correspondendId, isFreeLetter = true)
            val attachments = letter.attachments
            // Attachments show only when the letter is not payable and has at least one; in every
            // other case, including a payable letter with attachments, the list is hidden.
            if (attachments != null && !letter.isPayable && !attachments.isEmpty()) {
                itemView.findViewById<RecyclerView>(R.id.attachmentIncomingRecyclerView).layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
                val adapter = LetterAttachmentListAdapter(attachments)
                itemView.findViewById<RecyclerView>(R.id.attachmentIncomingRecyclerView).adapter = adapter
                itemView.findViewById<RecyclerView>(R.id.attachmentIncomingRecyclerView).visibility = View.VISIBLE
            } else {
                itemView.findViewById<RecyclerView>(R.id.attachmentIncomingRecyclerView).visibility = View.GONE
            }

            // The same scaling as the sent row is applied to the female avatar, with the lady
            // placeholder shown until the photo arrives.
            Picasso.get().load(PhotoType.womanSmall.url(femaleProfile.profilePhoto))
                    .placeholder(R.drawable.ic_lady_placeholder)
                    .into(itemView.findViewById<AppCompatImageView>(R.id.avatarReceivedImageView), object : Callback {

                        override fun onSuccess() {
                            val imageV = itemView.findViewById<AppCompatImageView>(R.id.avatarReceivedImageView)
                            imageV.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                                override fun onGlobalLayout() {
                                    val avatar = itemView.findViewById<AppCompatImageView>(R.id.avatarReceivedImageView)
                                    val viewWidth = avatar.measuredWidth
                                    val viewHeight = avatar.measuredHeight
                                    val drawable = avatar.drawable
                                    if (drawable != null) {
                                        val imageWidth = drawable.intrinsicWidth
                                        val imageHeight = drawable.intrinsicHeight
                                        val scaleX = viewWidth / imageWidth.toFloat()
                                        val scaleY = viewHeight / imageHeight.toFloat()
                                        val scale = Math.max(scaleX, scaleY)
                                        val matrix = Matrix()
                                        matrix.setScale(scale, scale)
                                        val shiftX = (viewWidth - imageWidth * scale) / 2
                                        val shiftY = 0f
                                        matrix.postTranslate(shiftX, shiftY)
                                        avatar.imageMatrix = matrix
                                    }
                                    avatar.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                }
                            })
                        }

                        override fun onError(e: Exception) {

                        }
                    })
            // A tap on the avatar opens ProfileActivity, passing the female profile's id under the
            // "id" extra.
            itemView.findViewById<AppCompatImageView>(R.id.avatarReceivedImageView).setOnClickListener {
                val newActivityIntent = Intent(itemView.context, ProfileActivity::class.java)
                newActivityIntent.putExtra("id", femaleProfile.id)
                itemView.context.startActivity(newActivityIntent)
            }
        }
    }

    /**
     * Acts as the composer row and as the delegate that attachmentAdapter calls when a photo slot
     * is tapped or an item is removed.
     */
    inner class NewMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), UploadItemDelegate {

        fun bind() {
            itemView.findViewById<TextView>(R.id.nameLSentEditText).text = ownMaleProfile.firstName
            Picasso.get()
                    .load(PhotoType.manSmall.url(ownMaleProfile.profilePhoto))
                    .placeholder(R.drawable.ic_man_placeholder)
                    .fit()
                    .centerCrop()
                    .into(itemView.findViewById<RoundedImageView>(R.id.avatarSentImageView))
            //recycle view for first item
            attachmentAdapter.delegate = this
            // The layout manager and the shared attachmentAdapter are attached again on each bind,
            // so a new composer view shows the photos already picked.
            itemView.findViewById<RecyclerView>(R.id.attachmentListRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            itemView.findViewById<RecyclerView>(R.id.attachmentListRecyclerView).adapter = attachmentAdapter
            // Sending reads this adapter's femaleProfile at tap time, not at bind time.
            itemView.findViewById<Button>(R.id.sendButton).setOnClickListener {
                sendLetter(femaleProfile)
            }
            // Asks the host for a photo source, then swaps the first-photo placeholder for the
            // attachment strip before any photo has arrived.
            itemView.findViewById<LinearLayout>(R.id.addFirstPhotoLayout).setOnClickListener {
                attachmentsItemClickedDelegate?.itemClicked()
                enableRecyclerView(true)
            }
        }

        override fun showSourceSelectionView() {
            attachmentsItemClickedDelegate?.itemClicked()
        }

        /**
         * Only when the strip has no items left does the composer return to the first-photo
         * placeholder.
         */
        override fun OnItemRemove(photo: PhotoItem) {
            if (attachmentAdapter.itemCount == 0) {
                enableRecyclerView(false)
            }
        }

        /**
         * The placeholder and the strip are always set to opposite states, so exactly one of them
         * is shown.
         */
        internal fun enableRecyclerView(enabled: Boolean) {
            itemView.findViewById<LinearLayout>(R.id.addFirstPhotoLayout).setPresent(!enabled)
            itemView.findViewById<RecyclerView>(R.id.attachmentListRecyclerView).setPresent(enabled)
        }

        /**
         * Attachment ids are copied into an array before the request, so the stored letter keeps
         * them even after clearItems empties the adapter.
         */
        internal fun sendLetter(realmFemaleProfile: RealmFemaleProfile) {
            val selectedAttachments: Array<Int> = attachmentAdapter.getIdList().toTypedArray()

            val letterText = itemView.findViewById<EditText>(R.id.sentLetterEditText).text.toString()
            // Nothing is sent when there is neither text nor an attachment. Empty text with one
            // attachment id is still sent.
            if (letterText.isEmpty() && selectedAttachments.isEmpty()) return
            // The request reads the text field again, while letterText keeps the copy taken above
            // for the stored letter.
            ServerAPI.shared.sendLetter(realmFemaleProfile.id, itemView.findViewById<EditText>(R.id.sentLetterEditText).text.toString(), selectedAttachments, callback = object : APICallback<Int> {
                override fun onFailure(code: Int, message: String?) {
                    NotificationsManager.showErrorNotification(code, message, context as Activity)
                }

                override fun onSuccess(data: Int?) {
                    // A letter is stored only when the server returns an id, which becomes the
                    // stored letter's id.
                    if (data != null) {

                        // The id array is turned into a RealmList so the letter model can hold it.
                        val attachments = RealmList<Int>().apply {
                            addAll(selectedAttachments)
                        }
                        // The stored letter gets the local send time from getCurrentStringDate,
                        // not a time from the server.
                        val letter = Letter(data.toLong(), letterText, getCurrentStringDate(), true, false, attachments, realmFemaleProfile.id)
                        // Adding the letter grows the live collection, and with it the count of
                        // letter rows.
                        DataManager.getInstance().addLetter(letter)
                    }
                    // Runs even when no id came back. The composer is still cleared and the
                    // balance refreshed; a stored letter joins the live collection, so the
                    // composer row stays last.
                    notifyDataSetChanged()
                    // The text field is emptied and attachmentAdapter is cleared after each
                    // successful send, whether or not a letter was stored.
                    itemView.findViewById<EditText>(R.id.sentLetterEditText).setText("")
                    attachmentAdapter.clearItems()
                    // The balance refresh runs on each successful response, whether or not an id
                    // came back.
                    DataManager.getInstance().updateBalance()
                    (context as Activity).setResult(Activity.RESULT_OK)
                }
            })
        }

        /**
         * Formats the current moment in the device's default time zone, using a 24-hour clock.
         * Locale.ENGLISH keeps the digits and layout the same on every device locale.
         */
        internal fun getCurrentStringDate(): String {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            val now = Date()
            return sdf.format(now)
        }
    }
}
