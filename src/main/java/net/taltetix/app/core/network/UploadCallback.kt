/*
 * Receives an uploaded image id or an error. ServerAPI delivers either one only while the Activity
 * is not finishing.
 */
package net.taltetix.app.core.network

import android.app.Activity

abstract class UploadCallback constructor(private val activity: Activity) {

    fun isAlive() = !activity.isFinishing

    abstract fun onSuccess(photoId: Int)
    abstract fun onFailure(code: Int, message: String)
    
}
