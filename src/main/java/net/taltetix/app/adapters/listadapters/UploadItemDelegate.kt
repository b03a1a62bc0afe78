/*
 * Callbacks a photo upload list sends its host: to choose a photo source, or after removing a
 * photo.
 */
package net.taltetix.app.adapters.listadapters

import net.taltetix.app.models.PhotoItem

interface UploadItemDelegate{
    fun showSourceSelectionView()
    fun OnItemRemove(photo: PhotoItem)
}
