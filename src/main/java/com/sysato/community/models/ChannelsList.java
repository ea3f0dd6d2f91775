package com.sysato.community.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.PageCache;
import com.bravovio.web.annotations.PageData;

import java.util.List;

/**
 * One page of game-live channels (station/channelsList); a channel is handed to
 * GameLiveRoomsActivity as a parcel.
 */
@JSONType
@PageCache
public class ChannelsList {

    @JSONField(name = "data")
    @PageData
    public List<Data> data;

    @JSONType
    public static class Data implements Parcelable {
        @JSONField(name = "imageUrl")
        public String imageUrl;
        @JSONField(name = "name")
        public String name;
        @JSONField(name = "gameId")
        public int gameId;

        public Data() {
        }

        protected Data(Parcel in) {
            imageUrl = in.readString();
            name = in.readString();
            gameId = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(imageUrl);
            dest.writeString(name);
            dest.writeInt(gameId);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Data> CREATOR = new Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel in) {
                return new Data(in);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };
    }
}
