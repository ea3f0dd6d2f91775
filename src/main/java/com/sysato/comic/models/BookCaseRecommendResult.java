/*
 * Memory-cached RequestResult for bookcase recommendations. The JSON data array maps to items that
 * each have an id, type, title, image URL and action URL.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache
public class BookCaseRecommendResult extends RequestResult {

    @JSONField(name = "data")
    public BookCaseRecommendItem[] items;

    /**
     * Unlike the other nested models, this class has no JSONType annotation, but its fields still
     * map through their JSONField names.
     */
    public static class BookCaseRecommendItem {

        @JSONField(name = "id")
        public int id;

        @JSONField(name = "type")
        public int type;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "img_url")
        public String imgUrl;

        /**
         * 动作地址
         */
        @JSONField(name = "action_url")
        public String actionUrl;
    }
}
