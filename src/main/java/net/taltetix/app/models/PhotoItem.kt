/*
 * A mutable photo entry pairing an id and size type with an optional local Uri and a loading flag.
 */
package net.taltetix.app.models

import android.net.Uri

data class PhotoItem(var id: Int = -1, var type: PhotoType = PhotoType.manSmall, var uri: Uri? = null, var isLoading: Boolean = false) {

}
