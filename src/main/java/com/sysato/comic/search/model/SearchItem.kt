package com.sysato.comic.search.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Parcel fields are read and written in one fixed order, so any field change must be made in both
 * places.
 */
data class SearchItem(
        @SerializedName("id") val id: Int?,
        @SerializedName("title") val title: String?,
        @SerializedName("sub_title") val sub_title: String?,
        @SerializedName("description") val description: String?,
        @SerializedName("image_url") val image_url: String?,
        @SerializedName("action_url") val action_url: String?,
        @SerializedName("type") val type: Int?,
        @SerializedName("show_str") val show_str: String?,
        @SerializedName("superscript_image") val superscript_image: String?,
        @SerializedName("tags") val tags: String?,
        @SerializedName("subscript") val subscript: Subscript?
) : Parcelable {
    /**
     * Reads must follow writeToParcel's order exactly. id and type come back through readValue, so
     * a null written there is read back as null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readParcelable(Subscript::class.java.classLoader)) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue stores a type tag, which lets a null Int survive the round trip.
        parcel.writeValue(id)
        parcel.writeString(title)
        parcel.writeString(sub_title)
        parcel.writeString(description)
        parcel.writeString(image_url)
        parcel.writeString(action_url)
        parcel.writeValue(type)
        parcel.writeString(show_str)
        parcel.writeString(superscript_image)
        parcel.writeString(tags)
        // Written last to match the last read in the Parcel constructor.
        parcel.writeParcelable(subscript, flags)
    }

    /**
     * No file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<SearchItem> {
        override fun createFromParcel(parcel: Parcel): SearchItem {
            return SearchItem(parcel)
        }

        override fun newArray(size: Int): Array<SearchItem?> {
            return arrayOfNulls(size)
        }
    }
}
