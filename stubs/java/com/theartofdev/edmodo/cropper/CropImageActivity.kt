// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (the Android-Image-Cropper library):
// shows the picture of the Intent's data Uri cut to its centre square; "Crop" writes that square as a
// JPEG into the cache dir and finishes with RESULT_OK and the file's Uri as the Intent's data.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File

class CropImageActivity : Activity() {

    private var cropped: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bitmap = intent.data?.let { load(it) }
        if (bitmap == null) {
            finish()
            return
        }
        val side = Math.min(bitmap.width, bitmap.height)
        val square = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        cropped = square

        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(ImageView(this).apply {
            setImageBitmap(square)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        layout.addView(Button(this).apply {
            text = "Crop"
            setOnClickListener { confirm() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setContentView(layout)
    }

    /** Decodes the picture, scaled down by powers of two to at most MAX_SIDE px a side. */
    private fun load(uri: Uri): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (contentResolver.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0) return null
        var sample = 1
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    private fun confirm() {
        val square = cropped ?: return
        val file = File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { square.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        setResult(RESULT_OK, Intent().setData(Uri.fromFile(file)))
        finish()
    }

    private companion object {
        const val MAX_SIDE = 2048
    }
}
