package net.taltetix.app.views

/**
 * Which way an EnhancedViewPager may be swiped: to the page on the right, to the page on the left,
 * both or neither.
 */
enum class SwipeDirection {
    all,
    left,
    right,
    none
}
