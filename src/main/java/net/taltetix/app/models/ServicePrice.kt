/*
 * Pairs a description with a price that is kept as text.
 */
package net.taltetix.app.models

data class ServicePrice (
    val description : String,
    val price: String
)
