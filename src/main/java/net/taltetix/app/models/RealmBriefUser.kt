/*
 * Holds a short user profile that Realm persists and that Android can pass between components as a
 * Parcelable. writeToParcel writes the fields in a fixed order, and CREATOR reads them back in
 * that same order, so any added, removed or reordered field must change in both places together.
 */
package net.taltetix.app.models

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class RealmBriefUser(
    @PrimaryKey var id: Int,
    var firstName: String,
    var birthday: String,
    var country: String?,
    var city: String?,
    var profilePhoto: Int?,
    var isChating: Boolean,
    var isOnline: Boolean,
    var isStreaming: Boolean,
    var isBlocked: Boolean,
    var isFavorite: Boolean,
    var isContact: Boolean
) : RealmObject(), Parcelable {
    /**
     * Realm model classes need a public no-argument constructor, so this one fills in zero, empty
     * strings, nulls and false.
     */
    constructor(): this(0, "", "", null, null, null, false, false, false, false, false, false)

    override fun toString(): String = "RealmBriefUser(id=$id, firstName='$firstName', " +
        "birthday='$birthday', country=$country, city=$city, profilePhoto=$profilePhoto, " +
        "isChating=$isChating, isOnline=$isOnline, isStreaming=$isStreaming, " +
        "isBlocked=$isBlocked, isFavorite=$isFavorite, isContact=$isContact)"

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(firstName)
        dest.writeString(birthday)
        dest.writeString(country)
        dest.writeString(city)
        // The optional photo is written as a presence flag and then the value. For example, null
        // is written as [0] and 42 as [1, 42], and createFromParcel reads the flag before deciding
        // whether to read the value.
        if (profilePhoto != null) { dest.writeInt(1); dest.writeInt(profilePhoto!!) }
        else dest.writeInt(0)
        // Each boolean is written as 1 or 0, and the reader treats any nonzero int as true.
        dest.writeInt(if (isChating) 1 else 0)
        dest.writeInt(if (isOnline) 1 else 0)
        dest.writeInt(if (isStreaming) 1 else 0)
        dest.writeInt(if (isBlocked) 1 else 0)
        dest.writeInt(if (isFavorite) 1 else 0)
        dest.writeInt(if (isContact) 1 else 0)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<RealmBriefUser> {
            override fun createFromParcel(parcel: Parcel): RealmBriefUser {
                return RealmBriefUser(
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() != 0) parcel.readInt() else null,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0)
            }

            // Parcelable.Creator needs this to build arrays whose slots start as null.
            override fun newArray(size: Int): Array<RealmBriefUser?> { return arrayOfNulls(size) }
        }
    }
}
