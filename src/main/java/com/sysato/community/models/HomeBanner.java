package com.sysato.community.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

/**
 * Entries of the community home: a forum channel tab, a column button (ThreeBtns) and a banner
 * (HomeBannerView). Tabs and columns are handed to the screens they open as parcels.
 */
public class HomeBanner {

    @JSONType
    public static class Tab implements Parcelable {
        @JSONField(name = "id")
        public int id;
        @JSONField(name = "name")
        public String name;

        public Tab() {
        }

        protected Tab(Parcel in) {
            id = in.readInt();
            name = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Tab> CREATOR = new Creator<Tab>() {
            @Override
            public Tab createFromParcel(Parcel in) {
                return new Tab(in);
            }

            @Override
            public Tab[] newArray(int size) {
                return new Tab[size];
            }
        };
    }

    @JSONType
    public static class Columns implements Parcelable {
        @JSONField(name = "name")
        public String name;
        @JSONField(name = "page_name")
        public String pageName;
        @JSONField(name = "image_url")
        public String imageUrl;
        @JSONField(name = "url")
        public String url;

        public Columns() {
        }

        protected Columns(Parcel in) {
            name = in.readString();
            pageName = in.readString();
            imageUrl = in.readString();
            url = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(pageName);
            dest.writeString(imageUrl);
            dest.writeString(url);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Columns> CREATOR = new Creator<Columns>() {
            @Override
            public Columns createFromParcel(Parcel in) {
                return new Columns(in);
            }

            @Override
            public Columns[] newArray(int size) {
                return new Columns[size];
            }
        };
    }

    @JSONType
    public static class Banners implements Parcelable {
        @JSONField(name = "image_url")
        public String imageUrl;
        @JSONField(name = "url")
        public String url;

        public Banners() {
        }

        protected Banners(Parcel in) {
            imageUrl = in.readString();
            url = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(imageUrl);
            dest.writeString(url);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Banners> CREATOR = new Creator<Banners>() {
            @Override
            public Banners createFromParcel(Parcel in) {
                return new Banners(in);
            }

            @Override
            public Banners[] newArray(int size) {
                return new Banners[size];
            }
        };
    }
}
