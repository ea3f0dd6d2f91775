/*
 * Describes one emoticon set: its name, an icon reference and its list of EmojiModel entries. The
 * whole set, entries included, can be written to and rebuilt from a Parcel.
 */
package com.bravovio.emojikeyboard.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EmoticonSetEntity implements Parcelable {

    /**
     * 描述：组名字
     */
    public String name;

    /**
     * 描述：组图标
     * 网络、本地文件、Assets, content, 资源ID
     */
    public String setIconUri;


    /**
     * Starts empty rather than null, so callers can add entries without a null check.
     */
    public List<EmojiModel> emojiModels = new ArrayList<>();

    @Override
    public String toString() {
        return "EmoticonSetEntity{" + "name='" + name + '\'' + ", setIconUri='" + setIconUri + '\'' + ", emojiModels=" + emojiModels + '}';
    }


    public static final Creator<EmoticonSetEntity> CREATOR = new Creator<EmoticonSetEntity>() {
        @Override
        public EmoticonSetEntity createFromParcel(Parcel in) {
            return new EmoticonSetEntity(in);
        }

        @Override
        public EmoticonSetEntity[] newArray(int size) {
            return new EmoticonSetEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.setIconUri);
        // Writes name, icon, then the list, and the Parcel constructor must read them back in this
        // order.
        dest.writeList(this.emojiModels);
    }

    public EmoticonSetEntity() {
    }

    protected EmoticonSetEntity(Parcel in) {
        this.name = in.readString();
        this.setIconUri = in.readString();
        this.emojiModels = new ArrayList<EmojiModel>();
        // EmojiModel's class loader lets readList recreate the Parcelable entries.
        in.readList(this.emojiModels, EmojiModel.class.getClassLoader());
    }
}
