/*
 * Edits the user's set of profile photos. The ids passed in the PHOTO_IDS extra seed both
 * photoList and the grid adapter. New images arrive through UploadActivity's onImportFile, are
 * shown with a spinner and uploaded, and on success their ids are appended to photoList. Removing
 * a photo drops its id. Saving replaces the profile's photos with photoList and makes the first id
 * the profile photo, inside a DataManager editing session that is rolled back on failure and saved
 * on success.
 */
package net.taltetix.app.activities

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager

import java.io.File

import net.taltetix.app.R
import net.taltetix.app.adapters.listadapters.EditPhotoListAdapter
import net.taltetix.app.adapters.listadapters.UploadItemDelegate
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.core.base.UploadActivity
import net.taltetix.app.core.network.APICallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.core.network.UploadCallback
import net.taltetix.app.models.PhotoItem
import net.taltetix.app.models.RealmOwnMaleProfile
import net.taltetix.app.models.UploadType
import net.taltetix.app.utils.FilePath
import com.arasthel.spannedgridlayoutmanager.SpaceItemDecorator

class EditPhotoActivity : UploadActivity(), UploadItemDelegate {

    private var menuItem: MenuItem? = null
    /**
     * The snapshot from startOwnProfileEditing, passed to cancelOwnProfileEditing on failure or
     * saveOwnProfile on success.
     */
    private var profileBackup: RealmOwnMaleProfile? = null

    private val PICK_IMAGE = 100

    /**
     * Saved order matters: index 0 becomes the profile photo.
     */
    val photoList: MutableList<Int> = mutableListOf()

    /**
     * Records the adapter's item count at the moment each upload starts.
     */
    private val activeUploadList: MutableList<Int> = mutableListOf()

    /**
     * Assigned only when the PHOTO_IDS extra is present; without it, initRecyclerView's read
     * throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: EditPhotoListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_photo)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_edit_photo))
        supportActionBar?.let {
            it.title = "Update Photos"
            it.setDisplayHomeAsUpEnabled(true)
        }

        // The adapter must exist before the RecyclerView is wired to it.
        initAdapter()
        initRecyclerView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        } else if (item.itemId == R.id.menu_save) {
            editProfilePhoto()
        }

        // Handled items still go on to the superclass.
        return super.onOptionsItemSelected(item)
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_edit_photo, menu)
        menuItem = menu?.findItem(R.id.menu_save)
        return true
    }

    /**
     * Callback from UploadActivity with the chosen file; the type and path are only logged before
     * setImage.
     */
    override fun onImportFile(uri: Uri) {
        val type = contentResolver.getType(uri)
        val path = FilePath.getPath(this, uri)
        println("$type $uri $path")

        setImage(uri)
    }

    private fun setImage(uri: Uri) {
        val path = FilePath.getPath(this, uri)
       // Fills the current empty slot first, then asks the adapter to add another empty slot after
       // it.
       val photoItem = adapter.setImageURI(uri)
        photoItem.isLoading = true
        adapter.notifyDataSetChanged()
         adapter.addNewPhotoItemIfNeeded()
        // Uploads only when the URI resolves to a file path.
        path?.let {
            uploadImage(it, photoItem)
        }
    }

    private fun editProfilePhoto() {
        // Saving is ignored while any item is still uploading.
        if(adapter.isItemUploading()){
            return
        }
        val profile = DataManager.getInstance().getOwnProfile()
        if (photoList.size != 0) {
            // The backup is taken before the profile is changed, so a failure can restore it.
            profileBackup = DataManager.getInstance().startOwnProfileEditing()
            profile.photos?.clear()
            profile.photos?.addAll(photoList)
            // With photoList [12, 7], both ids become the profile's photos and 12 becomes the
            // profile photo.
            profile.profilePhoto = photoList[0]
            ServerAPI.shared.editProfile(profile, object : APICallback<Any> {
                override fun onFailure(code: Int, message: String?) {
                    DataManager.getInstance().cancelOwnProfileEditing(profileBackup)
                    NotificationsManager.showErrorNotification(code, message, this@EditPhotoActivity)
                }

                override fun onSuccess(data: Any?) {
                    DataManager.getInstance(this@EditPhotoActivity)
                        .saveOwnProfile(profile, profileBackup)
                    finish()
                }

            })
        } else {
            // An empty list never reaches the server.
            NotificationsManager.showToast("Photo list is empty", this)
        }

    }

    private fun initAdapter() {
        val data = intent.getIntegerArrayListExtra("PHOTO_IDS")
        data?.let {
            photoList.addAll(it)
            adapter = EditPhotoListAdapter(it)
            adapter.delegate = this
        }
    }

    private fun initRecyclerView() {
        val layoutManager = SpannedGridLayoutManager(
            orientation = SpannedGridLayoutManager.Orientation.VERTICAL,
            spans = 3
        )
        findViewById<RecyclerView>(R.id.rvPhotos).adapter = adapter
        findViewById<RecyclerView>(R.id.rvPhotos).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rvPhotos).addItemDecoration(
            SpaceItemDecorator(
                0, 0, 10, 10
            )
        )

    }

    override fun OnItemRemove(photo: PhotoItem) {
        // Drops the removed photo's id, so it is left out of the next save.
        photoList.remove(photo.id)
        photoList.forEach {
            Log.d("Result", "$it" )
        }
    }

    override fun showSourceSelectionView() {
        // The adapter's add cell opens the inherited photo source dialog.
        showPhotoDialog()
    }

    private fun uploadImage(imagePath: String, photoItem: PhotoItem){
        val itemPosition = adapter.itemCount
        activeUploadList.add(itemPosition)
        val file = File(imagePath)
        ServerAPI.shared.uploadImage(UploadType.manPhoto, file, object : UploadCallback(this) {
            override fun onFailure(code: Int, message: String) {
                // On failure the item stays in the grid but its id is never added to photoList, so
                // a save leaves it out.
                photoItem.isLoading = false
                adapter.notifyDataSetChanged()
                NotificationsManager.showErrorNotification(code, message, this@EditPhotoActivity)
            }

            override fun onSuccess(photoId: Int) {
                // New ids go after the existing ones, so uploaded photos keep their upload order
                // at the end.
                photoList.add(photoId)
                photoItem.id = photoId
                photoItem.isLoading = false
                adapter.notifyDataSetChanged()
            }
        })
    }
}
