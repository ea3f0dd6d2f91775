/*
 * fastjson model of custom content for a comic. It holds a status and one data object with an
 * insert position, image path, link URL, width and height.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ComicCustomContentResult {

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "data")
    public ComicCustomContent content;

    @JSONType
    public static class ComicCustomContent {

        @JSONField(name = "insert_position")
        public int insertPosition;

        @JSONField(name = "image_path")
        public String imagePath;

        @JSONField(name = "link_url")
        public String linkUrl;

        /**
         * Both width and height stay 0 when the response omits them.
         */
        @JSONField(name = "width")
        public int width;

        @JSONField(name = "height")
        public int height;
    }
}
