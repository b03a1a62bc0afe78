/*
 * Each photo size maps to a base URL read from ServerAPI.shared when the enum first initialises.
 * Full URLs are formed by appending a photo id to that base.
 */
package net.taltetix.app.models

import io.realm.RealmList

import net.taltetix.app.core.network.ServerAPI

enum class PhotoType(val baseURL: String) {
    attachmentFull(ServerAPI.shared.attachmentFull),

    womanSmallProfile(ServerAPI.shared.womanPhotoProfileSmall),
    womanSmall(ServerAPI.shared.womanPhotoSmall),
    womanMedium(ServerAPI.shared.womanPhotoMedium),
    womanLarge(ServerAPI.shared.womanPhotoLarge),
    manSmall(ServerAPI.shared.manPhotoSmall),
    manMedium(ServerAPI.shared.manPhotoMedium),
    manLarge(ServerAPI.shared.manPhotoLarge);

    fun url(id: Int): String {
        return baseURL + id
    }

    /**
     * A null id yields the base URL followed by -1.
     */
    fun url(id: Int?): String {
        return baseURL + (id ?: -1)
    }

    /**
     * A null list gives an empty list rather than null.
     */
    fun urls(ids: RealmList<Int>?): List<String> {
        return ids?.map { url(it) } ?: listOf<String>()
    }
}
