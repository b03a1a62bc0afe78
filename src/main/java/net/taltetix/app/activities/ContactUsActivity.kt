/*
 * Sends a subject, a message and up to two gallery images to the administration from a toolbar
 * screen. Picking an image first checks the storage permission on API 23 and above, then opens the
 * gallery with request code PICK_IMAGE. onActivityResult resolves the picked URI to a file path,
 * adds it to the adapter and uploads it at once. Each successful upload puts its server id into
 * attachmentList, and liveUploadCount counts uploads still running. The send action is ignored
 * until that count is back to zero, then posts the text with the ids and closes the screen on
 * success.
 */
package net.taltetix.app.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File

import net.taltetix.app.R
import net.taltetix.app.adapters.listadapters.LetterPhotoListAdapter
import net.taltetix.app.adapters.listadapters.UploadItemDelegate
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.core.network.APICallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.core.network.UploadCallback
import net.taltetix.app.extensions.setPresent
import net.taltetix.app.extensions.setVisible
import net.taltetix.app.models.PhotoItem
import net.taltetix.app.models.ResponseCode
import net.taltetix.app.models.UploadType
import net.taltetix.app.utils.FilePath

/**
 * Implements UploadItemDelegate so the adapter can report photo removals back here.
 */
class ContactUsActivity : AppCompatActivity(), UploadItemDelegate {
    /**
     * Server ids of uploaded attachments, in upload-completion order. An id is added in the upload
     * success callback and dropped when its image is removed; the list is sent with the message.
     */
    var attachmentList = mutableListOf<Int>()
    /**
     * Capped at two items in initRecyclerView; isListFilled is checked against that cap.
     */
    val attachmentAdapter = LetterPhotoListAdapter()

    private var menuItem: MenuItem? = null
    private lateinit var subjectET: EditText
    private lateinit var messageET: EditText
    private var firstUri: Uri? = null
    private var secondUri: Uri? = null
    /**
     * Used both as the permission request code and as the gallery result code, so each callback
     * matches on the same value.
     */
    private val PICK_IMAGE = 100
    private var attachmentCount = 0
    /**
     * Incremented in uploadPhoto and decremented in either upload callback, so it is zero only
     * when no upload is in flight.
     */
    private var liveUploadCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        // Must follow setContentView because it looks up the list view by id.
        initRecyclerView()
        subjectET = findViewById(R.id.subject_et)
        messageET = findViewById(R.id.message_et)
        val toolbar: Toolbar = findViewById(R.id.contact_us_toolbar)
        setSupportActionBar(toolbar)
        getSupportActionBar()?.setDisplayShowHomeEnabled(true)
        getSupportActionBar()?.setHomeButtonEnabled(true)
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        // Set after setSupportActionBar so the title lands on this toolbar.
        getSupportActionBar()?.title = "Contacts"
        val addButton: ImageView = findViewById(R.id.addAttachmentButton)
        addButton.setOnClickListener {
            showGallery()
        }
    }

    /**
     * Returns true for every item, so home and send are consumed here and super is never called.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        if (id == android.R.id.home) {
            finish()
        }
        if (id == R.id.action_send) {
            sendMessage()
        }
        return true
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_contact_us, menu)
        menuItem = menu?.findItem(R.id.action_send)
        return true
    }

    private fun initRecyclerView() {
        attachmentAdapter.delegate = this
        // With two slots, adding a second photo fills the list and hides the add button.
        attachmentAdapter.maxElements = 2
        val list = findViewById<RecyclerView>(R.id.contactUsAttachmentList)
        list.adapter = attachmentAdapter
        // Lays the attachment thumbnails out as a horizontal strip.
        findViewById<RecyclerView>(R.id.contactUsAttachmentList).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    }


    /**
     * Makes sure an empty slot exists, fills it with the URI and returns that item so the upload
     * can update it later. OnItemRemove shows the add button again.
     */
    private fun addNewPhoto(data: Uri): PhotoItem {
        attachmentAdapter.addNewPhotoItemIfNeeded()
        val newItem: PhotoItem = attachmentAdapter.setImageURI(data)
        if (attachmentAdapter.isListFilled()) {
            val addButton: ImageView = findViewById(R.id.addAttachmentButton)
            addButton.setVisible(false)

        }
return newItem
    }

    private fun startGallery() {
        val gallery =
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // The picked image comes back through onActivityResult.
        startActivityForResult(gallery, PICK_IMAGE)
    }

    private fun showGallery() {
        // Below API 23 the permission is granted at install time, so the gallery opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                // The gallery opens only after onRequestPermissionsResult reports a grant.
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PICK_IMAGE)
            } else {
                startGallery()
            }
        } else {
            startGallery()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PICK_IMAGE -> {
                // An empty result array, as from a cancelled request, is treated as a denial.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startGallery()
                } else {
                    NotificationsManager.showToast("Permission denied", this)
                }
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A pick cancelled without data leaves the screen unchanged.
        if (data == null) return
        if (resultCode == RESULT_OK && requestCode == PICK_IMAGE) {
            data.data?.let {
                val path = FilePath.getPath(this, it)
                // Only URIs that resolve to a file path are shown in the list, added and uploaded.
                // Otherwise the attach title and the list stay as they were.
                if(path != null ) {
                       enableRecyclerView(true)
                       val newItem = addNewPhoto(it)
                       uploadPhoto(
                           File(path),
                           newItem
                       )
                }
            }

        }
    }

    private fun enableRecyclerView(enable: Boolean) {
        // Shows either the attach hint or the list, never both.
        findViewById<TextView>(R.id.attachTitleTextView).setPresent(!enable)
        findViewById<RecyclerView>(R.id.contactUsAttachmentList).setPresent(enable)
    }


    private fun uploadPhoto(file: File, photoItem: PhotoItem) {
        // Marks the item as loading so the adapter can show progress on it.
        photoItem.isLoading = true
        // Counted until the upload ends either way, so a send waits for the image's id.
        liveUploadCount++
        attachmentAdapter.notifyDataSetChanged()
        ServerAPI.shared.uploadImage(UploadType.attachmentAdmin, file, object : UploadCallback(this) {
            override fun onFailure(code: Int, message: String) {
                liveUploadCount--
                attachmentAdapter.deleteItem(photoItem)
                NotificationsManager.showErrorNotification(code,message,this@ContactUsActivity)
            }

            override fun onSuccess(photoId: Int) {
                liveUploadCount--
                photoItem.id = photoId
                photoItem.isLoading = false
                attachmentAdapter.notifyDataSetChanged()
                // Ids are only added on success, so the list never holds an id for an unfinished
                // upload.
                attachmentList.add(photoId)
            }
        })

    }

    fun sendMessage() {
        // While uploads are running, a send tap does nothing and shows no message.
        if(liveUploadCount != 0){
            return
        }
        val subject = subjectET.text.toString()
        val message = messageET.text.toString()
        // Only exact empty strings are rejected; a subject of a single space passes.
        if (subject == "" || message == "") {
            NotificationsManager.showToast(
                ResponseCode.customError.code,
                "Fill in all fields",
                this
            )
        } else {
            ServerAPI.shared.contactAdministration(
                subject,
                message,
                attachmentList.toTypedArray(),
                object : APICallback<Any> {
                    override fun onFailure(code: Int, message: String?) {
                        NotificationsManager.showErrorNotification(code,message,this@ContactUsActivity)
                    }

                    override fun onSuccess(data: Any?) {
                        // The screen closes only on success; on failure the typed text stays for
                        // another try.
                        this@ContactUsActivity.finish()
                    }

                })
        }
    }

    override fun OnItemRemove(photo: PhotoItem) {
        val addButton: ImageView = findViewById(R.id.addAttachmentButton)
        addButton.setVisible(true)
        attachmentList.remove(photo.id)
        if(attachmentAdapter.itemCount == 0){
            findViewById<TextView>(R.id.attachTitleTextView).setVisible(true)
        }
    }

    /**
     * No source picker here; the add button goes straight to the gallery.
     */
    override fun showSourceSelectionView() {
    }
}
