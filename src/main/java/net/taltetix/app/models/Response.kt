/*
 * Wraps an optional payload with a status code and description.
 */
package net.taltetix.app.models

data class Response<out T>(val code: Int, val data: T?, val description: String?) {

    fun isSuccessful(): Boolean {
        return this.code == ResponseCode.success.code
    }
}
