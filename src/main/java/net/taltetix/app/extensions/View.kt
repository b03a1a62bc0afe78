package net.taltetix.app.extensions

import android.view.View

/**
 * Shows the view, or hides it and keeps its space.
 */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

@JvmName("setViewVisible")
fun setVisible(view: View, visible: Boolean) = view.setVisible(visible)

/**
 * Removes the view from the layout, or shows it.
 */
fun View.setGone(gone: Boolean) {
    visibility = if (gone) View.GONE else View.VISIBLE
}

@JvmName("setViewGone")
fun setGone(view: View, gone: Boolean) = view.setGone(gone)

/**
 * Shows the view, or removes it from the layout.
 */
fun View.setPresent(present: Boolean) = setGone(!present)
