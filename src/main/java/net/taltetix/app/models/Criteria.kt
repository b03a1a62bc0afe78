/*
 * Holds optional search filters, where a null filter means it is unset, and flattens them into a
 * Parcel so they can travel between Android components. Each nullable Int or Boolean is written as
 * a presence flag followed by its value. Strings are written directly. CREATOR reads everything
 * back in exactly the same order.
 */
package net.taltetix.app.models

import android.os.Parcel
import android.os.Parcelable

class Criteria(
    val nameOrId: String? = null,
    val minAge: Int? = null,
    val maxAge: Int? = null,
    val zodiac: String? = null,
    val english: String? = null,
    val isOnline: Boolean? = null,
    val isStreaming: Boolean? = null,
    val hasChildren: Boolean? = null,
    val isFavorite: Boolean? = null,
    val isContact: Boolean? = null) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Joins the values with commas, but isContact is not included.
     */
    override fun toString() = "$nameOrId, $minAge, $maxAge, $zodiac, $english, $isOnline, $isStreaming, $hasChildren, $isFavorite"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(nameOrId)
        // minAge 25 is written as 1, 25, and null is written as a single 0. The reader needs the
        // flag to know whether a second int follows.
        if (minAge != null) {
            dest.writeInt(1)
            dest.writeInt(minAge)
        } else {
            dest.writeInt(0)
        }
        if (maxAge != null) {
            dest.writeInt(1)
            dest.writeInt(maxAge)
        } else {
            dest.writeInt(0)
        }
        dest.writeString(zodiac)
        dest.writeString(english)
        // A nullable Boolean takes up to two ints: flag 1 followed by 1 for true or 0 for false,
        // or just 0 for null. This lets all three states survive the trip.
        if (isOnline != null) {
            dest.writeInt(1)
            dest.writeInt(if (isOnline) 1 else 0)
        } else {
            dest.writeInt(0)
        }
        if (isStreaming != null) {
            dest.writeInt(1)
            dest.writeInt(if (isStreaming) 1 else 0)
        } else {
            dest.writeInt(0)
        }
        if (hasChildren != null) {
            dest.writeInt(1)
            dest.writeInt(if (hasChildren) 1 else 0)
        } else {
            dest.writeInt(0)
        }
        if (isFavorite != null) {
            dest.writeInt(1)
            dest.writeInt(if (isFavorite) 1 else 0)
        } else {
            dest.writeInt(0)
        }
        if (isContact != null) {
            dest.writeInt(1)
            dest.writeInt(if (isContact) 1 else 0)
        } else {
            dest.writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Criteria> = object : Parcelable.Creator<Criteria> {
            // Each conditional reads the flag first and reads the value only when the flag is
            // nonzero. Adding, dropping or reordering one read shifts every later field.
            override fun createFromParcel(source: Parcel) = Criteria(
                    source.readString(),
                    if (source.readInt() != 0) source.readInt() else null,
                    if (source.readInt() != 0) source.readInt() else null,
                    source.readString(),
                    source.readString(),
                    if (source.readInt() != 0) source.readInt() != 0 else null,
                    if (source.readInt() != 0) source.readInt() != 0 else null,
                    if (source.readInt() != 0) source.readInt() != 0 else null,
                    if (source.readInt() != 0) source.readInt() != 0 else null,
                    if (source.readInt() != 0) source.readInt() != 0 else null)

            // Gives Android an array of nulls of the requested size to fill.
            override fun  newArray(size: Int) = arrayOfNulls<Criteria>(size)
        }
    }
}
