/*
 * Describes one bottom sheet entry by a display title and a tag string.
 */
package net.taltetix.app.core

interface BottomSheetAction{
    val title: String
    val tag: String
}
