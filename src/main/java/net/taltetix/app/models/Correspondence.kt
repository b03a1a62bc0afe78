/*
 * Plain holder of an id, unread and total counts, and a user summary.
 */
package net.taltetix.app.models

class Correspondence(
        val id: Int,
        val unread: Int,
        val total: Int,
        val profile: BriefUser
)
