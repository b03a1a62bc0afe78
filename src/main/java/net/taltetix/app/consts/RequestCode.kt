/*
 * Distinct integer codes named for exporting a photo and taking one.
 */
package net.taltetix.app.consts

class RequestCode {
    companion object {
        const val EXPORT_PHOTO = 1
        const val TAKE_PHOTO = 2
    }
}
