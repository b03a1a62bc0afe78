// Stand-in for hani.momanii.supernova_emoji_library.Actions.EmojIconActions (the SuperNova emoji
// library): the emoji button opens and closes a small row of emoji; a tapped emoji goes into the
// edit text at the cursor.
package hani.momanii.supernova_emoji_library.Actions

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText

/**
 * rootView is ignored here, while the library uses it to place its emoji popup.
 */
class EmojIconActions(
    private val context: Context,
    rootView: View,
    private val emojiconEditText: EmojiconEditText,
    private val emojiButton: ImageView
) {
    private var popup: PopupWindow? = null

    fun ShowEmojIcon() {
        emojiButton.setOnClickListener {
            val shown = popup
            if (shown != null && shown.isShowing) shown.dismiss() else showPopup()
        }
    }

    private fun showPopup() {
        val row = LinearLayout(context)
        val pad = (8 * context.resources.displayMetrics.density).toInt()
        for (codePoint in EMOJI) {
            val emoji = String(Character.toChars(codePoint))
            row.addView(TextView(context).apply {
                text = emoji
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                setPadding(pad, pad, pad, pad)
                setOnClickListener { insert(emoji) }
            })
        }
        popup = PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
            setBackgroundDrawable(ColorDrawable(Color.WHITE))
            showAsDropDown(emojiButton)
        }
    }

    private fun insert(emoji: String) {
        val text = emojiconEditText.text ?: return
        val start = Math.max(0, Math.min(emojiconEditText.selectionStart, emojiconEditText.selectionEnd))
        val end = Math.max(0, Math.max(emojiconEditText.selectionStart, emojiconEditText.selectionEnd))
        text.replace(start, end, emoji)
    }

    private companion object {
        /**
         * This is a fixed row of eight, while the library's popup offers many emoji in categories.
         */
        val EMOJI = intArrayOf(0x1F642, 0x1F603, 0x1F602, 0x1F609, 0x1F60D, 0x1F618, 0x1F60E, 0x1F914)
    }
}
