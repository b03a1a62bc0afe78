// Stand-in for com.weiwangcn.betterspinner.library.BetterSpinner (the BetterSpinner library): a
// drop-down list in an AutoCompleteTextView that opens on a tap and can't be typed into.
package com.weiwangcn.betterspinner.library

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

class BetterSpinner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatAutoCompleteTextView(context, attrs) {

    init {
        keyListener = null
        isCursorVisible = false
        setOnClickListener { if (isEnabled && adapter != null) showDropDown() }
    }

    // No filtering by the current text: the whole list is always offered.
    override fun enoughToFilter(): Boolean = false
}
