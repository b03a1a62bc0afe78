/*
 * Base activity for importing an image from the camera or the gallery. A bottom sheet offers both
 * choices. Each choice runs a permission chain, either camera then write storage, or read storage,
 * which resumes directly or from onRequestPermissionsResult and then starts the camera or the
 * picker. A camera photo is written to a FileProvider Uri and sent through the cropper; the
 * cropped Uri, or a picked image's Uri without cropping, goes to the subclass's onImportFile.
 */
package net.taltetix.app.core.base

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.theartofdev.edmodo.cropper.CropImage

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import net.taltetix.app.core.BottomSheetAction
import net.taltetix.app.core.BottomSheetDelegate
import net.taltetix.app.core.BottomSheetSpec
import net.taltetix.app.core.DialogManager
import net.taltetix.app.utils.FilePath

abstract class UploadActivity: BaseActivity(), BottomSheetDelegate {

    /**
     * Set before the camera launches; the camera result is read from this field, not from the
     * returned Intent. It is kept in the saved state, since the screen may be recreated while the
     * camera is open (a rotation, or the process reclaimed).
     */
    private var cameraPhotoUri: Uri? = null

    fun requestStorageFile() {
        requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, CODE_STORAGE)
    }

    fun requestCamera() {
        requestPermission(Manifest.permission.CAMERA, CODE_CAMERA)
    }

    fun getMimeType(uri: Uri): String? {
        return contentResolver.getType(uri)
    }

    /**
     * Resolves the Uri to a filesystem path through FilePath and returns null when none is found.
     */
    fun createFileFromUri(uri: Uri): File? {
        val path =  FilePath.getPath(this, uri)
        if (path != null) return File(path)
        return null
    }

    fun showPhotoDialog() {
        val actions = arrayOf<BottomSheetAction>(Actions.TAKE_PHOTO, Actions.SELECT_PHOTO)
        val spec = BottomSheetSpec(this, actions)
        DialogManager.shared.showModalBottomSheet(this, spec)
    }

    override fun performAction(action: String) {
        // Tags are the enum constant names, so "TAKE_PHOTO" matches here; DELETE, MARK_AS_PROFILE
        // and unknown tags fall through and do nothing.
        if (action == Actions.TAKE_PHOTO.tag) {
            requestCamera()
        } else if (action == Actions.SELECT_PHOTO.tag) {
            requestStorageFile()
        }
    }

    //------------------
    // PRIVATE
    //-----------------

    private fun pickInternal(requestCode: Int) {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, requestCode)
    }

    private fun openCamera(requestCode: Int) {
        val photoFile = createImageFile()

        // The authority must match a FileProvider declared in the manifest whose paths cover the
        // pictures directory; otherwise getUriForFile throws IllegalArgumentException.
        cameraPhotoUri = FileProvider.getUriForFile(
                this, "${applicationContext.packageName}.fileprovider", photoFile)

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri)
        startActivityForResult(takePictureIntent, requestCode)
    }

    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds random digits before the .jpg suffix, so names stay distinct within
        // the same second; a null storageDir falls back to the system temp directory.
        return File.createTempFile("IMG_${timeStamp}_", ".jpg", storageDir)
    }

    private fun onStorageImportResult(data: Intent?) {

        data?.data?.let { uri ->
            onImportFile(uri)
        }
    }

    private fun onCropResult(data: Intent?) {
        if (null != data) {
            val result = CropImage.getActivityResult(data)
            val resultUri: Uri = result.uri
            onImportFile(resultUri)
        }
    }

    private fun onCameraImportResult() {
        // The photo is cropped first; the crop activity's result arrives under
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, which onCropResult handles.
        cameraPhotoUri?.let { uri ->
            CropImage.activity(uri)
                    .start(this)
        }
    }

    abstract fun onImportFile(uri: Uri)

    // Permissions

    private fun requestPermission(permission: String, requestCode: Int) {
        if (hasPermission(permission)) {
            onPermissionGranted(requestCode, permission)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
        }
    }

    private fun hasPermission(permission: String): Boolean {
        return (ActivityCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED)
    }

    private fun onPermissionGranted(requestCode: Int, permission: String?) {
        // Drives the chain. A camera grant leads to a write-storage check under the same request
        // code, and only that grant opens the camera, always with CODE_CAMERA; a read-storage
        // grant opens the picker. Other permissions are ignored.
        when (permission) {
            Manifest.permission.CAMERA -> requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode)
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> openCamera(CODE_CAMERA)
            Manifest.permission.READ_EXTERNAL_STORAGE -> pickInternal(CODE_STORAGE)
        }
    }

    // Override

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_CAMERA_PHOTO_URI, cameraPhotoUri)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        cameraPhotoUri = savedInstanceState.getParcelable(KEY_CAMERA_PHOTO_URI)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are dropped, and the import stops there.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CODE_CAMERA -> onCameraImportResult()
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> onCropResult(data)
                CODE_STORAGE -> onStorageImportResult(data)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first permission is checked, which matches the single-permission requests
        // above; a denial, or an empty result from an interrupted prompt, ends the flow without
        // notice.
        if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(requestCode, permissions.first())
        }
    }

    // Static

    enum class Actions(override val title: String): BottomSheetAction {

        TAKE_PHOTO("Take Photo"),
        SELECT_PHOTO("Photo Library"),
        DELETE("Delete"),
        MARK_AS_PROFILE("Mark as Profile Picture");


        /**
         * Enum toString is the constant name, e.g. TAKE_PHOTO, and that string becomes the button
         * tag the bottom sheet sends back.
         */
        override val tag: String
            get() = toString()
    }

    companion object {
        /**
         * These serve as both permission and activity request codes; they must stay distinct from
         * each other and from CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, since onActivityResult
         * branches on them.
         */
        const val CODE_CAMERA = 11
        const val CODE_STORAGE = 12
        private const val KEY_CAMERA_PHOTO_URI = "cameraPhotoUri"
    }
}
