/*
 * Shows a swipeable pager of images whose URLs and starting position come from the launching
 * intent. onCreate binds the views and builds the PhotoPageAdapter with this activity as its
 * delegate. Each item click the adapter reports toggles the back button and button bar together
 * between shown and hidden, with an animation.
 */
package net.taltetix.app.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import net.taltetix.app.R
import net.taltetix.app.adapters.ImageParams
import net.taltetix.app.adapters.PhotoPageAdapter
import net.taltetix.app.views.ViewPagerFixed

class GalleryActivity : Activity(), PhotoPageAdapter.Delegate {
  /**
   * Starts true, so the first item click hides both bars and the next one shows them again.
   */
  private var isVisibleButton = true

  private lateinit var galleryPager: ViewPagerFixed
  private lateinit var adapter: PhotoPageAdapter

  private lateinit var buttonBar: View
  private lateinit var backButton: View


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_gallery)
    buttonBar = findViewById(R.id.button_bar)
    backButton = findViewById<ImageView>(R.id.back_button_gallery).apply {
      setOnClickListener { finish() }
    }

    galleryPager = findViewById(R.id.gallery_pager)

    // If the "URLS" extra is missing, this throws and the activity fails to open instead of
    // showing an empty pager.
    val urls: ArrayList<String> = intent.getStringArrayListExtra("URLS")
      ?: throw NullPointerException("urls must not be null")
    // When no "INDEX" extra is given, the pager opens on the first image.
    val index: Int = intent.getIntExtra("INDEX", 0)


    adapter = PhotoPageAdapter(urls, this, R.layout.gallery_item, ImageParams.noFit).apply {
      delegate = this@GalleryActivity
    }
    galleryPager.adapter = adapter
    // This is set after the adapter is attached, so the pager already has its pages when the start
    // position is chosen.
    galleryPager.currentItem = index

  }

  override fun handleItemClick(index: Int) {
    setButtonVisibility()
  }

  private fun setButtonVisibility() {
    if (isVisibleButton) {
      isVisibleButton = false
      backButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.viev_gone))
      buttonBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.viev_gone))
      backButton.visibility = View.GONE
      buttonBar.visibility = View.GONE
    } else {
      isVisibleButton = true
      backButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_visible))
      buttonBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_visible))
      backButton.visibility = View.VISIBLE
      buttonBar.visibility = View.VISIBLE
    }
  }

}
