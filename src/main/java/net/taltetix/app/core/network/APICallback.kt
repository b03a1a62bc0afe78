/*
 * Receives one parsed server result, or a failure code and message.
 */
package net.taltetix.app.core.network

interface APICallback<in T> {
    fun onSuccess(data: T?)
    fun onFailure(code: Int, message: String?)
}
