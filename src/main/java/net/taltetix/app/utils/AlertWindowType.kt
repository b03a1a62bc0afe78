/*
 * Picks which AlertWindow buttons are shown and whether its dialog can be cancelled.
 */
package net.taltetix.app.utils

enum class AlertWindowType{
    typeWithoutButtons,
    typeOneButton,
    typeTwoButtons
}
