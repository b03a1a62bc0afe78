/*
 * Enumerates three status values: none, text and video.
 */
package net.taltetix.app.core

enum class Status {
    none,
    text,
    video
}
