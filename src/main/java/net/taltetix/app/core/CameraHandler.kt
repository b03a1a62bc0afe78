/*
 * Receives surface lifecycle callbacks for the given TextureView on behalf of an activity: when
 * the surface becomes available, changes size, updates and is destroyed. The constructor does not
 * register the handler, so the caller must set it as the view's surface texture listener for any
 * callback to arrive.
 */
package net.taltetix.app.core

import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.appcompat.app.AppCompatActivity

class CameraHandler(val activity: AppCompatActivity, val view: TextureView) : TextureView.SurfaceTextureListener{
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        TODO("Not yet implemented")
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        TODO("Not yet implemented")
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        TODO("Not yet implemented")
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        TODO("Not yet implemented")
    }

}
