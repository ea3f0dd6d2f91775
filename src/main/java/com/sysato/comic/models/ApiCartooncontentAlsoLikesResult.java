/*
 * fastjson model of an also-likes response. The JSON data array maps to entries that each carry an
 * id, title, type, image URL and superscript image.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiCartooncontentAlsoLikesResult {

    /**
     * Stays null when the response has no data key.
     */
    @JSONField(name = "data")
    public ApiAlsoLikesResult[] data;

    @JSONType
    public static class ApiAlsoLikesResult {

        @JSONField(name = "id")
        public int id;

        @JSONField(name = "image_url")
        public String imageUrl;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "superscript_image")
        public String superscriptImage;

        @JSONField(name = "type")
        public int type;
    }
}
