// Stand-in for link.fls.swipestack.SwipeStack (the SwipeStack card library): a view group that stacks
// the adapter's next few views and swipes the top one away, by a horizontal drag or by a call.
package link.fls.swipestack

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Adapter

/**
 * The attributes go only to ViewGroup here; the library's view reads its stack size, spacing,
 * rotation and allowed swipe directions from them, while this stub fixes or leaves out those
 * settings.
 */
class SwipeStack @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    interface SwipeStackListener {
        fun onViewSwipedToLeft(position: Int)
        fun onViewSwipedToRight(position: Int)
        fun onStackEmpty()
    }

    interface SwipeProgressListener {
        fun onSwipeStart(position: Int)
        /** progress runs from -1 (left) to 1 (right). */
        fun onSwipeProgress(position: Int, progress: Float)
        fun onSwipeEnd(position: Int)
    }

    var adapter: Adapter? = null
        set(value) {
            field?.unregisterDataSetObserver(observer)
            field = value
            value?.registerDataSetObserver(observer)
            resetStack()
        }

    private var listener: SwipeStackListener? = null
    private var progressListener: SwipeProgressListener? = null

    /** Adapter index of the top view. Views below it hold the following indexes. */
    private var position = 0
    private var animating = false
    private var dragging = false
    private var downX = 0f
    private var downY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    // New items are added after the current change has settled, so a resetStack() that follows
    // notifyDataSetChanged() asks the adapter for each view once, in index order.
    private val observer = object : DataSetObserver() {
        override fun onChanged() {
            post { fill() }
        }
    }

    fun setListener(listener: SwipeStackListener?) {
        this.listener = listener
    }

    fun setSwipeProgressListener(listener: SwipeProgressListener?) {
        progressListener = listener
    }

    /** Shows the stack again from adapter index 0. */
    fun resetStack() {
        for (i in 0 until childCount) getChildAt(i).animate().cancel()
        removeAllViews()
        position = 0
        animating = false
        dragging = false
        fill()
    }

    fun swipeTopViewToLeft() = swipeByCall(-1)

    fun swipeTopViewToRight() = swipeByCall(1)

    private fun topView(): View? = if (childCount > 0) getChildAt(childCount - 1) else null

    private fun fill() {
        val adapter = adapter ?: return
        while (childCount < STACK_SIZE && position + childCount < adapter.count) {
            addView(adapter.getView(position + childCount, null, this), 0)
        }
        for (i in 0 until childCount) {
            val depth = childCount - 1 - i
            val child = getChildAt(i)
            child.scaleX = 1f - depth * 0.04f
            child.scaleY = 1f - depth * 0.04f
            child.translationY = depth * 8 * resources.displayMetrics.density
        }
    }

    private fun swipeByCall(direction: Int) {
        if (animating || dragging || topView() == null) return
        progressListener?.onSwipeStart(position)
        swipeOut(direction)
    }

    private fun swipeOut(direction: Int) {
        val top = topView() ?: return
        val swiped = position
        val distance = (if (width > 0) width else resources.displayMetrics.widthPixels) * 1.5f
        animating = true
        top.animate().translationX(direction * distance).rotation(direction * 20f).setDuration(DURATION)
            .setUpdateListener { progressListener?.onSwipeProgress(swiped, progressOf(top)) }
            .withEndAction {
                // resetStack() may have dropped this view meanwhile.
                if (top.parent !== this) return@withEndAction
                animating = false
                removeView(top)
                position++
                fill()
                progressListener?.onSwipeEnd(swiped)
                if (direction < 0) listener?.onViewSwipedToLeft(swiped) else listener?.onViewSwipedToRight(swiped)
                if (childCount == 0) listener?.onStackEmpty()
            }
    }

    private fun progressOf(view: View): Float =
        if (width == 0) 0f else (view.translationX / width).coerceIn(-1f, 1f)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y; dragging = false }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                if (!animating && topView() != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.y - downY)) {
                    startDrag()
                    return true
                }
            }
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val top = topView()
        if (top == null || animating) return false
        val dx = ev.x - downX
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y; dragging = false }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && Math.abs(dx) > touchSlop) startDrag()
                if (dragging) {
                    top.translationX = dx
                    top.rotation = if (width == 0) 0f else 20f * dx / width
                    progressListener?.onSwipeProgress(position, progressOf(top))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) return true
                dragging = false
                if (Math.abs(dx) > width * SWIPE_THRESHOLD) {
                    swipeOut(if (dx > 0) 1 else -1)
                } else {
                    top.animate().translationX(0f).rotation(0f).setDuration(DURATION).setUpdateListener(null)
                    progressListener?.onSwipeEnd(position)
                }
            }
        }
        return true
    }

    private fun startDrag() {
        dragging = true
        parent?.requestDisallowInterceptTouchEvent(true)
        progressListener?.onSwipeStart(position)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)
        val childWidth = MeasureSpec.makeMeasureSpec(Math.max(0, w - paddingLeft - paddingRight), MeasureSpec.EXACTLY)
        val childHeight = MeasureSpec.makeMeasureSpec(Math.max(0, h - paddingTop - paddingBottom), MeasureSpec.EXACTLY)
        for (i in 0 until childCount) getChildAt(i).measure(childWidth, childHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.layout(paddingLeft, paddingTop, paddingLeft + child.measuredWidth, paddingTop + child.measuredHeight)
        }
    }

    private companion object {
        const val STACK_SIZE = 3
        const val SWIPE_THRESHOLD = 0.33f
        const val DURATION = 250L
    }
}
