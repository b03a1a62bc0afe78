/*
 * Callback contract for receiving a Notification about a new message.
 */
package net.taltetix.app.core

import net.taltetix.app.models.Notification

interface NotificationDelegate {
    fun onNewMessage(notification: Notification)
}
