/*
 * Holds one string tag named for a date picker.
 */
package net.taltetix.app.consts

class Tags{
    companion object {
        val DATE_PICKER = "DATE_PICKER"
    }
}
