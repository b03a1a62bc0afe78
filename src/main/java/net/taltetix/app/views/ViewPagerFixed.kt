package net.taltetix.app.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager that ignores the "pointerIndex out of range" errors ViewPager throws on some
 * multi-touch gestures instead of crashing.
 */
class ViewPagerFixed(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = try {
        super.onTouchEvent(event)
    } catch (e: IllegalArgumentException) {
        false
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = try {
        super.onInterceptTouchEvent(event)
    } catch (e: IllegalArgumentException) {
        false
    }
}
