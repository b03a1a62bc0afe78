/*
 * Persists unread and total counts, an optional brief profile and a priority, and its no-argument
 * constructor sets priority to -1.
 */
package net.taltetix.app.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class RealmCorrespondence(
    @PrimaryKey var id: Int,
    var unread: Int,
    var total: Int,
    var profile: RealmBriefUser?,
    var priority: Int
) : RealmObject() {
    constructor() : this(0, 0, 0, null, -1)
}
