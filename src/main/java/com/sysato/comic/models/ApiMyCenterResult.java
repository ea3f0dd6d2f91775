/*
 * fastjson model of the my-center list, marked for memory caching. The JSON data array maps to
 * items that each have an id, image, title, description, click URL and update time.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache
public class ApiMyCenterResult {

    @JSONField(name = "data")
    public ApiMyCenterItem[] items;

    @JSONType
    public static class ApiMyCenterItem {

        @JSONField(name = "id")
        public int id;

        @JSONField(name = "image")
        public String image;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "description")
        public String description;

        @JSONField(name = "click_url")
        public String clickUrl;

        /**
         * Read as a long, so large timestamp values fit.
         */
        @JSONField(name = "update_time")
        public long updateTime;
    }
}
