package com.sysato.community.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The pictures PhotoActivity pages through, and the index of the one shown first.
 */
public class PicturesJson implements Parcelable {

    public List<String> images;
    public int index;

    public PicturesJson(List<String> images, int index) {
        this.images = images;
        this.index = index;
    }

    protected PicturesJson(Parcel in) {
        images = in.createStringArrayList();
        index = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(images);
        dest.writeInt(index);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PicturesJson> CREATOR = new Creator<PicturesJson>() {
        @Override
        public PicturesJson createFromParcel(Parcel in) {
            return new PicturesJson(in);
        }

        @Override
        public PicturesJson[] newArray(int size) {
            return new PicturesJson[size];
        }
    };
}
