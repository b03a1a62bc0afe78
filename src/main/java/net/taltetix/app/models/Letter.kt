/*
 * Stores a letter in Realm, keyed by a Long id, with its text, send date, direction, payable flag,
 * attachment ints and correspondendId.
 */
package net.taltetix.app.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Letter(
    @PrimaryKey
    var id: Long = 0,
    var text: String? = "",
    var sentDate: String = "",
    var isOutgoing: Boolean = false,
    var isPayable: Boolean = false,
    var attachments: RealmList<Int>? = null,
    var correspondendId: Int = 0
) : RealmObject() {
    /**
     * Prints every field as name: value pairs.
     */
    override fun toString(): String {
        return "id: $id, text: $text, sentDate: $sentDate, isOutgoing: $isOutgoing, isPayable: $isPayable, attachments: $attachments, correspondendId: $correspondendId"
    }
}
