// Stand-in for com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager (SpannedGridLayoutManager
// library): lays items on a grid of `spans` square columns, each item covering the cells its
// SpanLayoutParams ask for (1x1 otherwise), placed in the first free spot, row by row.
// All items are laid out at once (meant for short lists) and the grid scrolls vertically.
package com.arasthel.spannedgridlayoutmanager

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpannedGridLayoutManager(val orientation: Orientation, val spans: Int) : RecyclerView.LayoutManager() {

    enum class Orientation { VERTICAL }

    private var scroll = 0
    private var contentHeight = 0

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams = SpanLayoutParams(SpanSize(1, 1))

    override fun isAutoMeasureEnabled(): Boolean = true

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        val cell = (width - paddingLeft - paddingRight) / spans
        val rows = ArrayList<BooleanArray>()
        val insets = Rect()
        for (i in 0 until state.itemCount) {
            val view = recycler.getViewForPosition(i)
            val size = (view.layoutParams as? SpanLayoutParams)?.spanSize ?: SpanSize(1, 1)
            val w = size.width.coerceIn(1, spans)
            val h = Math.max(1, size.height)
            val (row, col) = place(rows, w, h)
            addView(view)
            calculateItemDecorationsForChild(view, insets)
            view.measure(
                View.MeasureSpec.makeMeasureSpec(Math.max(0, w * cell - insets.left - insets.right), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(0, h * cell - insets.top - insets.bottom), View.MeasureSpec.EXACTLY))
            val left = paddingLeft + col * cell
            val top = paddingTop + row * cell - scroll
            layoutDecorated(view, left, top, left + w * cell, top + h * cell)
        }
        contentHeight = rows.size * cell + paddingTop + paddingBottom
        val fitted = scroll.coerceIn(0, Math.max(0, contentHeight - height))
        offsetChildrenVertical(scroll - fitted)
        scroll = fitted
    }

    /** Marks and returns (row, column) of the first free w x h block, scanning row by row. */
    private fun place(rows: ArrayList<BooleanArray>, w: Int, h: Int): Pair<Int, Int> {
        var row = 0
        while (true) {
            for (col in 0..spans - w) {
                if (fits(rows, row, col, w, h)) {
                    while (rows.size < row + h) rows.add(BooleanArray(spans))
                    for (r in row until row + h) for (c in col until col + w) rows[r][c] = true
                    return Pair(row, col)
                }
            }
            row++
        }
    }

    private fun fits(rows: List<BooleanArray>, row: Int, col: Int, w: Int, h: Int): Boolean {
        for (r in row until Math.min(row + h, rows.size)) for (c in col until col + w) if (rows[r][c]) return false
        return true
    }

    override fun canScrollVertically(): Boolean = true

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val target = (scroll + dy).coerceIn(0, Math.max(0, contentHeight - height))
        val moved = target - scroll
        offsetChildrenVertical(-moved)
        scroll = target
        return moved
    }
}
