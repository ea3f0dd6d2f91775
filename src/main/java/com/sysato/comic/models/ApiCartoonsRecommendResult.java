/*
 * fastjson model of a cartoon recommendation response, holding status, message and a list of
 * recommended entries. Each entry has an id, title, type, watch count, image and action URLs, and
 * an optional colored subscript label. The toString methods nest, so printing the result prints
 * every entry and its subscript.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import java.util.List;

@JSONType
public class ApiCartoonsRecommendResult {

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "message")
    public String message;

    @JSONField(name = "data")
    public List<ApiCartoonsRecommend> data;

    @JSONType
    public static class ApiCartoonsRecommend {

        @JSONField(name = "id")
        public int id;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "type")
        public int type;

        @JSONField(name = "watch_count")
        public int watchCount;

        /**
         * Read from the JSON key img_url, but toString prints it under the label image_url.
         */
        @JSONField(name = "img_url")
        public String imgUrl;

        @JSONField(name = "superscript_image")
        public String superscriptImage;

        @JSONField(name = "action_url")
        public String actionUrl;

        /**
         * Null when the entry has no subscript, and toString then prints subscript=null.
         */
        @JSONField(name = "subscript")
        public Subscript subscript;

        @JSONType
        public static class Subscript {
            @JSONField(name = "color")
            public String color;

            /**
             * The JSON key is words while the Java field is text, so code and JSON use different
             * names for the same label string.
             */
            @JSONField(name = "words")
            public String text;

            @Override
            public String toString() {
                return "Subscript{" +
                        "color='" + color + '\'' +
                        ", text='" + text + '\'' +
                        '}';
            }
        }

        @Override
        public String toString() {
            return "ApiCartoonsRecommend{" +
                    "id=" + id +
                    ", title='" + title + '\'' +
                    ", type=" + type +
                    ", watch_count=" + watchCount +
                    ", image_url='" + imgUrl + '\'' +
                    ", superscript_image='" + superscriptImage + '\'' +
                    ", action_url='" + actionUrl + '\'' +
                    ", subscript=" + subscript +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "ApiCartoonsRecommendResult{" +
                "status='" + status + '\'' +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
