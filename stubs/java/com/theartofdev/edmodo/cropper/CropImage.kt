// Stand-in for com.theartofdev.edmodo.cropper.CropImage (the Android-Image-Cropper library): starts
// CropImageActivity for a picture and reads the cropped picture's Uri from its result.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri

object CropImage {

    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203

    fun activity(uri: Uri): ActivityBuilder = ActivityBuilder(uri)

    /** Reads a result from CropImageActivity (the cropped picture's Uri is the Intent's data). */
    fun getActivityResult(data: Intent?): ActivityResult =
        ActivityResult(data?.data ?: throw IllegalArgumentException("no crop result in $data"))

    class ActivityBuilder(private val uri: Uri) {
        fun start(activity: Activity) {
            activity.startActivityForResult(
                Intent(activity, CropImageActivity::class.java).setData(uri), CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    class ActivityResult(val uri: Uri)
}
