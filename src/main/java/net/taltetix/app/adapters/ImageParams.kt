package net.taltetix.app.adapters

/**
 * fit makes PhotoPageAdapter center-crop each photo; noFit makes it center-inside.
 */
enum class ImageParams {
    fit,
    noFit
}
