// Stand-in for com.arasthel.spannedgridlayoutmanager.SpanLayoutParams (SpannedGridLayoutManager
// library): an item's layout params carrying its SpanSize.
package com.arasthel.spannedgridlayoutmanager

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class SpanLayoutParams(val spanSize: SpanSize) :
    RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
