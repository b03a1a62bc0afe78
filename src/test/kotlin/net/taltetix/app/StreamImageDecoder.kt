package net.taltetix.app

import android.graphics.ImageDecoder
import java.io.FileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder

/**
 * Robolectric's graphics (the portable ones) decode pictures from streams but have no form for the
 * file descriptor through which ImageView.setImageURI opens a file or content Uri on SDK 31+: such
 * a picture is read as a stream here. For tests that show picked photos: @Config(shadows = [...]).
 */
@Implements(value = ImageDecoder::class, isInAndroidSdk = false)
class StreamImageDecoder : ShadowImageDecoder() {
    companion object {
        @JvmStatic @Implementation(minSdk = 31)
        @Suppress("UNUSED_PARAMETER")
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, src: ImageDecoder.Source): ImageDecoder =
            ImageDecoder_nCreateInputStream(FileInputStream(fd), ByteArray(16 * 1024), src)
    }
}
