/*
 * Parses the data array of favourite entries, each with author, episode count, id, cover URL, name
 * and status.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class GetFavoriteDetailResult extends RequestResult {
    @JSONField(name = "data")
    public FavoriteDetail[] items;

    @JSONType
    public static class FavoriteDetail {
        @JSONField(name = "author")
        public String author;
        @JSONField(name = "episodes_count")
        public int episodesCount;
        /**
         * The JSON key id fills favoriteId, and a missing key leaves 0.
         */
        @JSONField(name = "id")
        public int favoriteId;
        @JSONField(name = "img_url")
        public String imgUrl;
        @JSONField(name = "name")
        public String name;
        @JSONField(name = "status")
        public int status;
    }
}
