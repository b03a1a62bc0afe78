/*
 * Holds a token string with its expiry as a Long.
 */
package net.taltetix.app.models

open class Token(val token: String, val expires: Long) {

    override fun toString(): String {
        return "token: $token tokenExpires: $expires"
    }
}
