package net.taltetix.app.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swipes can be limited to one direction, or turned off, with
 * setAllowedSwipeDirection; paging from code is not limited.
 */
class EnhancedViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    private var direction = SwipeDirection.all
    private var initialX = 0f

    fun setAllowedSwipeDirection(direction: SwipeDirection) {
        this.direction = direction
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = isSwipeAllowed(event) && super.onTouchEvent(event)

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean =
        isSwipeAllowed(event) && super.onInterceptTouchEvent(event)

    private fun isSwipeAllowed(event: MotionEvent): Boolean {
        if (direction == SwipeDirection.all) return true
        if (direction == SwipeDirection.none) return false
        if (event.action == MotionEvent.ACTION_DOWN) {
            initialX = event.x
            return true
        }
        if (event.action == MotionEvent.ACTION_MOVE) {
            // A finger moving left brings in the page on the right.
            val dx = event.x - initialX
            if (dx < 0 && direction == SwipeDirection.left) return false
            if (dx > 0 && direction == SwipeDirection.right) return false
        }
        return true
    }
}
