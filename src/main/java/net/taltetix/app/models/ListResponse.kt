/*
 * Wraps a server reply carrying a list; it counts as successful only when code equals
 * ResponseCode.success's code.
 */
package net.taltetix.app.models

data class ListResponse<T>(val code: Int, val data: List<T>?, val description: String?) {
    val isSuccessful: Boolean
        get() = code == ResponseCode.success.code
}
