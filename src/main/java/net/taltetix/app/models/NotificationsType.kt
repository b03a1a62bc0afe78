/*
 * The two kinds a Notification's type can take: live or letter.
 */
package net.taltetix.app.models

enum class NotificationsType {
    live,
    letter
}
