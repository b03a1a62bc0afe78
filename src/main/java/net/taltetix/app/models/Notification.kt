/*
 * Holds one notification's data. Any priority of one or lower counts as urgent, including the
 * default of -1.
 */
package net.taltetix.app.models

import java.util.Date

data class Notification(var userId: Int = -1,
                        var type: NotificationsType? = null,
                        var text: String = "",
                        var priority: Int = -1,
                        var image: Int? = null,
                        var time: Date? = Date()
) {
    val isUrgent: Boolean
        get() = priority <= 1
}
