/*
 * Holds one emoji's icon reference and the text inserted into the input when it is picked, and can
 * be written to and rebuilt from a Parcel.
 */
package com.bravovio.emojikeyboard.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class EmojiModel implements Parcelable {

    /**
     * 描述：url、assets、content、drawable
     */
    public String iconUri;

    /**
     * 描述：插入输入框的内容
     */
    public String content;


    @Override
    public String toString() {
        return "EmojiModel{" + "iconUri='" + iconUri + '\'' + ", content='" + content + '\'' + '}';
    }


    /**
     * Rebuilds instances through the Parcel constructor when Android unparcels them.
     */
    public static final Creator<EmojiModel> CREATOR = new Creator<EmojiModel>() {
        @Override
        public EmojiModel createFromParcel(Parcel in) {
            return new EmojiModel(in);
        }

        @Override
        public EmojiModel[] newArray(int size) {
            return new EmojiModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor, which reads iconUri then content.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.iconUri);
        dest.writeString(this.content);
    }

    public EmojiModel() {
    }

    protected EmojiModel(Parcel in) {
        this.iconUri = in.readString();
        this.content = in.readString();
    }
}
