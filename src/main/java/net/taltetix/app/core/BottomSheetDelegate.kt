/*
 * Callback that receives the string naming the action chosen from a bottom sheet.
 */
package net.taltetix.app.core

interface BottomSheetDelegate {
    fun performAction(action: String)
}
