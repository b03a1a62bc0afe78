/*
 * Names three upload kinds; no codes are attached.
 */
package net.taltetix.app.models

enum class UploadType {
    manPhoto,
    attachment,
    attachmentAdmin
}
