/*
 * Holds an Activity so callers can skip work once it is finishing.
 */
package net.taltetix.app.core.network

import android.app.Activity

abstract class BaseCallback constructor(private val activity: Activity) {

    fun isAlive() = !activity.isFinishing
}
