/*
 * Shows a profile photo area with a tappable title, the photo and a remove button. The host
 * supplies two callbacks, either through newInstance or the two setters. A title tap runs the
 * import callback, and a remove tap runs the remove callback and then hides the photo and the
 * button. setPhoto may be called at any time. It always stores the uri, but it only changes the
 * views once onCreateView has assigned them.
 */
package net.taltetix.app.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.makeramen.roundedimageview.RoundedImageView
import net.taltetix.app.R

class ProfilePhotoFragment : Fragment() {
    /**
     * Set by setAvatarClick. It is lateinit, so the title click checks isInitialized before
     * calling it.
     */
    private lateinit var onImportPhoto: () -> Unit
    private lateinit var onRemovePhoto: () -> Unit
    /**
     * Holds the last uri given to setPhoto. removePhoto resets it to null.
     */
    private var uri: Uri? = null
    private lateinit var photo: RoundedImageView
    private lateinit var photoTitle: ImageView
    private lateinit var removeButton: ImageView

    fun setAvatarClick(onImportPhotoClick: () -> Unit) {
        this.onImportPhoto = onImportPhotoClick
    }

    fun setRemovePhotoClick(onRemovePhotoClick: () -> Unit) {
        this.onRemovePhoto = onRemovePhotoClick
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.fragment_add_photo, container, false)

        photoTitle = view.findViewById(R.id.photo_title)
        photoTitle.setOnClickListener {
            // Without this check, a tap before a callback is set would throw
            // UninitializedPropertyAccessException.
            if (::onImportPhoto.isInitialized) {
                onImportPhoto.invoke()
            }
        }
        photo = view.findViewById(R.id.photo)
        removeButton = view.findViewById(R.id.remove)
        // The host callback runs first, then the fragment hides its own photo and remove button.
        removeButton.setOnClickListener {
            onRemovePhoto.invoke()
            removePhoto()
        }
        return view
    }

    private fun removePhoto() {
        uri = null
        removeButton.visibility = View.GONE
        if (::photo.isInitialized) {
            photo.visibility = View.GONE
        }

    }

    /**
     * The uri is stored even if the view is not built yet. The image and the remove button are
     * only set when the view has been inflated.
     */
    fun setPhoto(uri: Uri) {
        this.uri = uri
        // photo is only assigned in onCreateView, so a call made before inflation changes only the
        // uri field.
        if (::photo.isInitialized) {
            photo.setImageURI(uri)
            photo.visibility = View.VISIBLE
            removeButton.visibility = View.VISIBLE
        }
    }

    companion object {
        fun newInstance(
            onImportPhotoClick: () -> Unit,
            onRemovePhotoClick: () -> Unit
        ): ProfilePhotoFragment {
            // Returns a fragment with both callbacks already set, so the title and remove taps
            // work as soon as the view exists.
            val fragment = ProfilePhotoFragment()
            fragment.setAvatarClick(onImportPhotoClick)
            fragment.setRemovePhotoClick(onRemovePhotoClick)
            return fragment
        }
    }
}
