/*
 * Tests the photo editor reached from the own profile. It covers adding a photo from the camera or
 * the gallery, uploading it to Host's server, deleting photos, and saving the list as the
 * account's photos and profile photo. openPhotos, cell, add and save wrap the grid, the source
 * sheet and the toolbar's save item. The camera and gallery intents appear in host.outside and are
 * answered with host.answer. MediaStoreOnDevice answers the gallery lookup with the path in
 * picked.
 */
package net.taltetix.app.activities

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.theartofdev.edmodo.cropper.CropImageActivity
import java.io.File
import net.taltetix.app.Host
import net.taltetix.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditPhotoActivityTest {
    private lateinit var host: Host

    @Before fun start() { host = Host() }
    @After fun stop() = host.shutdown()

    /**
     * The first server account, the user whose photos the tests set and check.
     */
    private val john get() = host.server.state.accounts[0]

    /** The device's media store, as far as a gallery pick needs it: the picked picture's file. */
    class MediaStoreOnDevice : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns one row whose only DATA column holds picked, whatever uri or
         * selection is passed.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(picked)) }
        override fun getType(uri: Uri) = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        /**
         * Shared by all instances; it must be set before the provider is queried.
         */
        companion object { var picked = "" }
    }

    /** Own profile → edit → the photo. */
    private fun openPhotos(): EditPhotoActivity {
        val own = ProfileArea.openOwnProfile(host)
        own.findViewById<View>(R.id.button_edit).performClick()
        own.findViewById<View>(R.id.profile_photo).performClick()
        return host.pump().top(EditPhotoActivity::class.java)
    }

    /**
     * Works only for a position whose view holder is laid out; the !! fails the test otherwise.
     */
    private fun cell(photos: EditPhotoActivity, index: Int): View =
        photos.findViewById<RecyclerView>(R.id.rvPhotos).findViewHolderForAdapterPosition(index)!!.itemView

    /** Taps the add cell and picks a source in the sheet. */
    private fun add(photos: EditPhotoActivity, source: String) {
        val grid = photos.findViewById<RecyclerView>(R.id.rvPhotos)
        // The add cell is always the grid's last position. With no photos the grid holds only that
        // cell, so the count is 1.
        cell(photos, grid.adapter!!.itemCount - 1).findViewById<View>(R.id.iv_action_button).performClick()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<Button>(source).performClick()
        host.pump()
    }

    /**
     * Writes a 60 by 40 JPEG to the given stream and closes it.
     */
    private fun jpeg(out: java.io.OutputStream) = out.use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }

    /**
     * Calls the options handler directly with the toolbar's save item instead of clicking the
     * menu.
     */
    private fun save(photos: EditPhotoActivity) =
        photos.onOptionsItemSelected(photos.findViewById<Toolbar>(R.id.toolbar_edit_photo).menu.findItem(R.id.menu_save))

    @Test fun aCameraPhotoIsCroppedUploadedShownAndSavedAsTheProfilePhoto() {
        val photos = openPhotos()
        assertEquals(1, photos.findViewById<RecyclerView>(R.id.rvPhotos).adapter!!.itemCount)
        add(photos, "TAKE_PHOTO")
        // The camera path is allowed twice here, while the gallery path below needs one allow.
        ProfileArea.allow(host)
        ProfileArea.allow(host)
        val (_, capture) = host.outside.single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // Writes the picture where the capture intent's EXTRA_OUTPUT points, before answering OK.
        jpeg(host.app.contentResolver.openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!)
        host.answer(Activity.RESULT_OK)
        // An OK capture leads to the crop screen, whose button is found by its "Crop" text.
        val crop = host.top(CropImageActivity::class.java)
        val cropButton = ArrayList<View>().also { crop.window.decorView.findViewsWithText(it, "Crop", View.FIND_VIEWS_WITH_TEXT) }
        cropButton.single().performClick()
        // Waits for exactly one upload on the server and for the first cell's progress bar to
        // leave VISIBLE.
        host.pump().until { host.server.state.uploads.size == 1 && cell(photos, 0).findViewById<View>(R.id.pb_uploading).visibility != View.VISIBLE }
        assertTrue(host.top === photos)
        // The grid now holds the new photo plus the add cell.
        assertEquals(2, photos.findViewById<RecyclerView>(R.id.rvPhotos).adapter!!.itemCount)
        assertEquals(View.VISIBLE, cell(photos, 0).findViewById<View>(R.id.iv_photo).visibility)
        save(photos)
        val id = host.server.state.uploads.keys.single()
        // Saving makes the only upload both the photo list and the profile photo, then returns to
        // the own profile.
        host.until { john.photos == listOf(id) && john.profilePhoto == id && top is OwnProfileActivity }
    }

    @Test fun aCameraPhotoTakenWhileThePhotosScreenIsRebuiltStillReachesTheCropScreen() {
        add(openPhotos(), "TAKE_PHOTO")
        ProfileArea.allow(host)
        ProfileArea.allow(host)
        jpeg(host.app.contentResolver.openOutputStream(host.outside.single().second.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!)
        // rotate rebuilds the screen before the camera result arrives, and the crop screen must
        // still open.
        host.rotate().answer(Activity.RESULT_OK).top(CropImageActivity::class.java)
    }

    @Test fun aGalleryPhotoIsUploadedAndShownInTheGrid() {
        MediaStoreOnDevice.picked = File(host.app.getExternalFilesDir(null), "beach.jpg").also { jpeg(it.outputStream()) }.path
        // Registers the provider under MediaStore.AUTHORITY so the content uri answered below
        // resolves to picked's file.
        Robolectric.buildContentProvider(MediaStoreOnDevice::class.java).create(MediaStore.AUTHORITY)
        val photos = openPhotos()
        add(photos, "SELECT_PHOTO")
        ProfileArea.allow(host)
        // The gallery choice starts one ACTION_PICK and nothing else.
        assertEquals(listOf(Intent.ACTION_PICK), host.outside.map { it.second.action })
        host.answer(Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/7")))
        host.until { host.server.state.uploads.size == 1 && cell(photos, 0).findViewById<View>(R.id.pb_uploading).visibility != View.VISIBLE }
        // The uploaded bytes must equal the picked file exactly.
        assertEquals(File(MediaStoreOnDevice.picked).readBytes().toList(), host.server.state.uploads.values.single().bytes.toList())
        assertEquals(View.VISIBLE, cell(photos, 0).findViewById<View>(R.id.iv_photo).visibility)
    }

    @Test fun aDeletedPhotoIsLeftOutOfTheSavedOnesAndNoneLeftIsRefused() {
        // Two stored photos give a grid of three: both photos plus the add cell.
        john.photos = mutableListOf(10, 11)
        john.profilePhoto = 10
        val photos = openPhotos()
        assertEquals(3, photos.findViewById<RecyclerView>(R.id.rvPhotos).adapter!!.itemCount)
        // Deleting cell 0 twice removes both photos; the count after the first deletion shows the
        // grid shrinking from 3 to 2.
        cell(photos, 0).findViewById<View>(R.id.iv_action_button).performClick()
        host.pump()
        assertEquals(2, photos.findViewById<RecyclerView>(R.id.rvPhotos).adapter!!.itemCount)
        cell(photos, 0).findViewById<View>(R.id.iv_action_button).performClick()
        host.pump()
        // Saving with no photos is refused with a toast and leaves the server list at 10 and 11.
        save(photos)
        assertEquals("Photo list is empty", ProfileArea.toast())
        assertEquals(listOf(10, 11), john.photos)
        // Leaving and reopening reloads both photos from the server. Deleting only cell 0 then
        // saves 11 as both the list and the profile photo.
        photos.onBackPressed()
        host.pump().top(OwnProfileActivity::class.java).findViewById<View>(R.id.profile_photo).performClick()
        val again = host.pump().top(EditPhotoActivity::class.java)
        cell(again, 0).findViewById<View>(R.id.iv_action_button).performClick()
        host.pump()
        save(again)
        host.until { john.photos == listOf(11) && john.profilePhoto == 11 && top is OwnProfileActivity }
    }
}
