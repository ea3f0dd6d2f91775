/*
 * fastjson model of a forum post detail. The JSON data object maps to detail, which holds a title,
 * author nickname and image, intro, two links and an array of image URLs.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiDetailForumResult {

    @JSONField(name = "data")
    public DetailForumResult detail;

    @JSONType
    public static class DetailForumResult {

        @JSONField(name = "title")
        public String title;

        /**
         * Parsed as a long, whereas ApiEpisodeCommentResult reads created_at as an int.
         */
        @JSONField(name = "created_at")
        public long createdAt;

        @JSONField(name = "user_image_url")
        public String userImageUrl;

        @JSONField(name = "nickname")
        public String nickname;

        @JSONField(name = "intro")
        public String intro;

        @JSONField(name = "more_url")
        public String moreUrl;

        @JSONField(name = "url")
        public String url;

        @JSONField(name = "images")
        public String[] images;
    }
}
