package net.taltetix.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that shows its emptyView while the adapter has no items, and hides it otherwise.
 */
class EmptyStateRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    var emptyView: View? = null
        set(value) {
            field = value
            setBackground()
        }

    @JvmName("showWhenEmpty")
    fun setEmptyView(view: View?) {
        emptyView = view
    }

    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = setBackground()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = setBackground()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = setBackground()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        setBackground()
    }

    /**
     * Shows the empty view when there is nothing to list.
     */
    fun setBackground() {
        emptyView?.visibility = if ((adapter?.itemCount ?: 0) == 0) View.VISIBLE else View.GONE
    }
}
