/*
 * Maps a list of sites from the data key, each with a logo, a script, a web address and a type,
 * all strings. It extends ApiResult and is marked with MemoryCache, with invalid_time set to 60 *
 * 5, which is 300.
 */
package com.sysato.comic.models.player;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache(invalid_time = 60 * 5)
public class VideoSite extends ApiResult {
    @JSONField(name = "data")
    public Site[] sites;

    @JSONType
    public static class Site {
        @JSONField(name = "logo")
        public String logo;
        @JSONField(name = "script")
        public String script;
        /**
         * webAddress and type stay empty strings, not null, when their keys are absent.
         */
        @JSONField(name = "web_address")
        public String webAddress = "";
        @JSONField(name = "type")
        public String type = "";
    }
}
