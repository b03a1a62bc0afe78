/*
 * Receives a parsed list result, or a failure code and message.
 */
package net.taltetix.app.core.network

interface APIListCallback<in T> {
    fun onSuccess(data: List<T>?)
    fun onFailure(code: Int, message: String?)
}
