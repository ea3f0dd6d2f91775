/*
 * Maps one post in a post list from JSON using fastjson, where each JSONField name gives the JSON
 * key for its field. Counts and flags are primitives, so missing keys leave 0 or false, and the
 * nested lists hold the post's images and its specials.
 */
package com.sysato.community.models;

/**
 * 帖子列表数据
 */
@com.alibaba.fastjson.annotation.JSONType
public class Post {

    @com.alibaba.fastjson.annotation.JSONField(name = "nickname")
    public String nickname;
    @com.alibaba.fastjson.annotation.JSONField(name = "level")
    public String level;
    @com.alibaba.fastjson.annotation.JSONField(name = "title")
    public String title;
    @com.alibaba.fastjson.annotation.JSONField(name = "date")
    public String date;
    /**
     * JSON key likeN fills likeCount, and commentN fills commentCount below.
     */
    @com.alibaba.fastjson.annotation.JSONField(name = "likeN")
    public int likeCount;
    @com.alibaba.fastjson.annotation.JSONField(name = "commentN")
    public int commentCount;
    @com.alibaba.fastjson.annotation.JSONField(name = "icon")
    public String icon;
    /**
     * Reads the JSON flag is_vip; a missing key leaves false.
     */
    @com.alibaba.fastjson.annotation.JSONField(name = "is_vip")
    public boolean vip;
    @com.alibaba.fastjson.annotation.JSONField(name = "intro")
    public String intro;
    @com.alibaba.fastjson.annotation.JSONField(name = "attribute_image")
    public String attributeImage;
    @com.alibaba.fastjson.annotation.JSONField(name = "click_url")
    public String clickUrl;
    @com.alibaba.fastjson.annotation.JSONField(name = "is_red_star_show")
    public boolean redStar;

    /**
     * Null when the JSON has no images key.
     */
    @com.alibaba.fastjson.annotation.JSONField(name = "images")
    public java.util.List<Images> imageList;


    @com.alibaba.fastjson.annotation.JSONType
    public static class Images {

        /**
         * JSON key url maps to imageUrl.
         */
        @com.alibaba.fastjson.annotation.JSONField(name = "url")
        public String imageUrl;
    }

    /**
     * Each special pairs a display name with its own click URL, read from JSON key name into
     * specialName.
     */
    @com.alibaba.fastjson.annotation.JSONField(name = "specials")
    public java.util.List<Specials> specialList;


    @com.alibaba.fastjson.annotation.JSONType
    public static class Specials {

        @com.alibaba.fastjson.annotation.JSONField(name = "name")
        public String specialName;
        @com.alibaba.fastjson.annotation.JSONField(name = "click_url")
        public String clickUrl;
    }


}
