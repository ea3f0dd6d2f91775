/*
 * Parses a list of favourite updates from the data array. Each item carries its id, name, two
 * episode counts, fee type and update time. An item can also serve as a Comparator that puts newer
 * timestamps first.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

import java.util.Comparator;

@JSONType
public class FavoriteUpdateResult extends RequestResult {
    @JSONField(name = "data")
    public FavoriteUpdateItem[] items;

    @JSONType
    public static class FavoriteUpdateItem implements Comparator<FavoriteUpdateItem> {
        @JSONField(name = "id")
        public int id;
        @JSONField(name = "name")
        public String name;
        @JSONField(name = "episodes_count")
        public int episodeCount;
        /**
         * episodes_count and video_episodes_count are separate keys, filling episodeCount and
         * episodeNum respectively.
         */
        @JSONField(name = "video_episodes_count")
        public int episodeNum;
        @JSONField(name = "fee_type")
        public int payStatus;
        @JSONField(name = "type")
        public int type;
        /**
         * Has no JSONField, so it comes from a key named timestamp, not from updated_at. compare
         * reads only this field.
         */
        public long timestamp;
        @JSONField(name = "updated_at")
        public long updatedAt;

        // Sorts by timestamp, newest first.
        @Override // java.util.Comparator
        public int compare(FavoriteUpdateItem favoriteUpdateItem, FavoriteUpdateItem favoriteUpdateItem2) {
            if (favoriteUpdateItem == null || favoriteUpdateItem2 == null) {
                return 0;
            }
            // The arguments are swapped in Long.compare: timestamps 100 and 200 return a positive
            // value, so the item at 200 sorts first.
            return Long.compare(favoriteUpdateItem2.timestamp, favoriteUpdateItem.timestamp);
        }
    }
}
