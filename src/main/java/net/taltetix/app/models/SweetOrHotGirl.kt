/*
 * Pairs a photo id, which defaults to -1, with a BriefUser.
 */
package net.taltetix.app.models

class SweetOrHotGirl (
        val photoId: Int = -1,
        val profile: BriefUser
){

    override fun toString(): String {
        return "SweetOrHotGirl(photoId=$photoId, profile=$profile)"
    }
}
