// Stand-in for com.arasthel.spannedgridlayoutmanager.SpanSize (SpannedGridLayoutManager library):
// how many grid cells an item covers across (width) and down (height).
package com.arasthel.spannedgridlayoutmanager

data class SpanSize(val width: Int, val height: Int)
