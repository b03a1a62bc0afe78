/*
 * Bundles the delegate and the array of actions that a bottom sheet is built from.
 */
package net.taltetix.app.core

class BottomSheetSpec(val delegate: BottomSheetDelegate, val actions: Array<BottomSheetAction>)
