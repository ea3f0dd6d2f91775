package com.sysato.community.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

/**
 * The Korean live page (koreaVideos): trailers of shows to come and the shows live now.
 */
@JSONType
public class GetKoreaVideosResult extends RequestResult {

    @JSONField(name = "data")
    public LiveVideos liveVideos;

    @JSONType
    public static class LiveVideos {
        @JSONField(name = "advances")
        public Advance[] advances;
        @JSONField(name = "lives")
        public Live[] lives;
    }

    @JSONType
    public static class Advance {
        @JSONField(name = "imageUrl")
        public String imageUrl;
        @JSONField(name = "iconUrl")
        public String iconUrl;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "content")
        public String content;
        @JSONField(name = "date")
        public String date;
    }

    @JSONType
    public static class Live {
        @JSONField(name = "id")
        public int id;
        @JSONField(name = "imageUrl")
        public String imageUrl;
        @JSONField(name = "iconUrl")
        public String iconUrl;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "content")
        public String content;
    }
}
