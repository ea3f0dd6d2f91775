/*
 * Holds a JSON reply bound by fastjson and marked @MemoryCache. The "status" key fills status, and
 * the "data" array becomes Suggestion entries.
 */
package com.bravovio.family.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache
public class Suggestions {
    @JSONField(name = "status")
    public String                     status;
    @JSONField(name = "data")
    public Suggestion[] suggestions;

    public static class Suggestion {
        @JSONField(name = "name")
        public String name;
        @JSONField(name = "description")
        public String description;
        @JSONField(name = "image_url")
        public String imageUrl;
        @JSONField(name = "click_url")
        public String clickUrl;
        @JSONField(name = "md5")
        public String md5;
    }
}
