// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics, not served here):
// records each logged event in memory, in order, in FirebaseAnalytics.loggedEvents.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import java.util.Collections

class FirebaseAnalytics private constructor() {

    class Event(val name: String, val params: Bundle?) {
        override fun toString() = "$name $params"
    }

    fun logEvent(name: String, params: Bundle?) {
        loggedEvents.add(Event(name, params))
    }

    companion object {
        private val instance = FirebaseAnalytics()

        /** Every event logged since start (or since the list was last cleared). */
        @JvmField
        val loggedEvents: MutableList<Event> = Collections.synchronizedList(ArrayList())

        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): FirebaseAnalytics = instance
    }
}
