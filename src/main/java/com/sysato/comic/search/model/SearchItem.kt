/*
 * One search hit that Gson parses from JSON and that can be passed through a Parcel; the secondary
 * constructor reads fields in the order writeToParcel writes them, and CREATOR rebuilds items
 * through that constructor.
 */
package com.sysato.comic.search.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SearchItem(
        @SerializedName("id") val id: Int?,
        @SerializedName("title") val title: String?,
        @SerializedName("sub_title") val subTitle: String?,
        @SerializedName("description") val description: String?,
        @SerializedName("image_url") val imageUrl: String?,
        @SerializedName("action_url") val actionUrl: String?,
        @SerializedName("type") val type: Int?,
        @SerializedName("show_str") val showStr: String?,
        @SerializedName("superscript_image") val superscript_image: String?,
        @SerializedName("tags") val tags: String?,
        @SerializedName("subscript") val subscript: Subscript?
) : Parcelable {
    /**
     * The Int fields use readValue so a null id or type survives the round trip, and as? Int turns
     * any non-Int value into null.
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

    /**
     * This order must match the constructor exactly; changing one side without the other shifts
     * every later field into the wrong property.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(title)
        parcel.writeString(subTitle)
        parcel.writeString(description)
        parcel.writeString(imageUrl)
        parcel.writeString(actionUrl)
        parcel.writeValue(type)
        parcel.writeString(showStr)
        parcel.writeString(superscript_image)
        parcel.writeString(tags)
        // writeParcelable also records the class name, so readParcelable can rebuild the
        // Subscript, or give null when none was written.
        parcel.writeParcelable(subscript, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds CREATOR by name to unparcel single SearchItem objects and arrays of them.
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
