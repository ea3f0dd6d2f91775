/*
 * Small parcelable label for a search item, with a color and a text; the text is read from the
 * JSON key words.
 */
package com.sysato.comic.search.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Subscript(
        @SerializedName("color") val color: String?,
        @SerializedName("words") val text: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString()) {
    }

    /**
     * Writes color then text, the same order the constructor reads them; swapping either side
     * would exchange the two values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(color)
        parcel.writeString(text)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Subscript> {
        override fun createFromParcel(parcel: Parcel): Subscript {
            return Subscript(parcel)
        }

        override fun newArray(size: Int): Array<Subscript?> {
            return arrayOfNulls(size)
        }
    }
}
