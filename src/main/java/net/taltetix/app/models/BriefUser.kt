/*
 * Holds a short summary of one user and lets Android pass it between components by flattening it
 * into a Parcel and rebuilding it through CREATOR. A Parcel keeps no field names, so writeToParcel
 * and createFromParcel must handle the same fields in the same order.
 */
package net.taltetix.app.models

import android.os.Parcel
import android.os.Parcelable

class BriefUser(
        val id: Int,
        val firstName: String,
        val birthday: String,
        val country: String?,
        val city: String?,
        val profilePhoto: Int?,
        val isOnline: Boolean,
        val isStreaming: Boolean,
        val isFavorite: Boolean) : Parcelable {

    override fun describeContents(): Int = 0

    override fun toString() = "BriefUser(id=$id, firstName='$firstName', birthday='$birthday', country=$country, city=$city, profilePhoto=$profilePhoto, isOnline=$isOnline, isStreaming=$isStreaming, isFavorite=$isFavorite)"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(firstName)
        dest.writeString(birthday)
        dest.writeString(country)
        dest.writeString(city)
        // A nullable photo is written as a presence flag and then the value: photo 42 becomes 1,
        // 42, while null becomes a single 0.
        if (profilePhoto != null) {
            dest.writeInt(1)
            dest.writeInt(profilePhoto)
        } else {
            dest.writeInt(0)
        }
        // Booleans are stored as the ints 1 or 0.
        dest.writeInt(if (isOnline) 1 else 0)
        dest.writeInt(if (isStreaming) 1 else 0)
        dest.writeInt(if (isFavorite) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BriefUser> = object : Parcelable.Creator<BriefUser> {
            // Reads the fields back in the order writeToParcel wrote them. A nonzero flag means a
            // photo int follows; otherwise profilePhoto is null. Any nonzero int reads back as
            // true.
            override fun createFromParcel(source: Parcel) = BriefUser(
                    source.readInt(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    if (source.readInt() != 0) source.readInt() else null,
                    source.readInt() != 0,
                    source.readInt() != 0,
                    source.readInt() != 0)

            // Gives Android an array of nulls of the requested size to fill.
            override fun  newArray(size: Int) = arrayOfNulls<BriefUser>(size)
        }
    }
}
