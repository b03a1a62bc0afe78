// Stand-in for io.apptik.widget.MultiSlider (the MultiSlider range-bar library): a horizontal slider
// with two thumbs over [min, max]; a touch drags the nearest thumb.
package io.apptik.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class MultiSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface OnThumbValueChangeListener {
        fun onValueChanged(multiSlider: MultiSlider?, thumb: Thumb?, thumbIndex: Int, value: Int)
    }

    inner class Thumb(initial: Int) {
        private var current = initial

        /** Assigned values are kept within [min, max] and between the neighbouring thumbs. */
        var value: Int
            get() = current
            set(v) {
                val i = thumbs.indexOf(this)
                val low = if (i > 0) thumbs[i - 1].value else min
                val high = if (i < thumbs.size - 1) thumbs[i + 1].value else max
                store(i, v.coerceIn(low, Math.max(low, high)))
            }

        internal fun store(index: Int, v: Int) {
            if (current == v) return
            current = v
            invalidate()
            listener?.onValueChanged(this@MultiSlider, this, index, v)
        }
    }

    private var min = 0
    private var max = 100
    /**
     * There are always two thumbs over a range of 0 to 100 here, and attrs go only to View, while
     * the library reads the thumb count and scale range from its own XML attributes.
     */
    private val thumbs = listOf(Thumb(min), Thumb(max))
    private var listener: OnThumbValueChangeListener? = null
    private var dragged = -1

    private val density = resources.displayMetrics.density
    private val radius = 10 * density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY; strokeWidth = 3 * density }
    private val rangePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accentColor(context); strokeWidth = 3 * density }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = rangePaint.color }

    fun setMax(max: Int) {
        this.max = max
        if (min > max) min = max
        clampThumbs()
    }

    fun setMin(min: Int) {
        this.min = min
        if (max < min) max = min
        clampThumbs()
    }

    fun getThumb(index: Int): Thumb = thumbs[index]

    fun setOnThumbValueChangeListener(listener: OnThumbValueChangeListener?) {
        this.listener = listener
    }

    private fun clampThumbs() {
        thumbs.forEachIndexed { i, thumb -> thumb.store(i, thumb.value.coerceIn(min, max)) }
        invalidate()
    }

    private fun trackStart() = paddingLeft + radius
    private fun trackEnd() = width - paddingRight - radius

    private fun xOf(value: Int): Float =
        if (max == min) trackStart() else trackStart() + (trackEnd() - trackStart()) * (value - min) / (max - min)

    private fun valueAt(x: Float): Int {
        val span = trackEnd() - trackStart()
        if (span <= 0) return min
        return min + Math.round((x - trackStart()).coerceIn(0f, span) / span * (max - min))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wanted = (2 * radius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(
            resolveSize(suggestedMinimumWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(Math.max(wanted, suggestedMinimumHeight), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        canvas.drawLine(trackStart(), y, trackEnd(), y, trackPaint)
        canvas.drawLine(xOf(thumbs.first().value), y, xOf(thumbs.last().value), y, rangePaint)
        for (thumb in thumbs) canvas.drawCircle(xOf(thumb.value), y, radius, thumbPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragged = nearestThumb(event.x)
                parent?.requestDisallowInterceptTouchEvent(true)
                thumbs[dragged].value = valueAt(event.x)
            }
            MotionEvent.ACTION_MOVE -> if (dragged >= 0) thumbs[dragged].value = valueAt(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragged = -1
        }
        return true
    }

    /** The thumb closest to x; of thumbs on the same spot, the one on the side x lies. */
    private fun nearestThumb(x: Float): Int {
        var best = 0
        for (i in thumbs.indices) {
            val d = Math.abs(xOf(thumbs[i].value) - x)
            val bestD = Math.abs(xOf(thumbs[best].value) - x)
            if (d < bestD || (d == bestD && x > xOf(thumbs[i].value))) best = i
        }
        return best
    }

    private companion object {
        fun accentColor(context: Context): Int {
            val a = context.obtainStyledAttributes(intArrayOf(android.R.attr.colorAccent))
            val c = a.getColor(0, Color.DKGRAY)
            a.recycle()
            return c
        }
    }
}
