/*
 * Maps a ranking list response with fastjson. It is a RequestResult subclass marked
 * @ExtraPageCache, and its data array of RankCartoon entries carries @PageData. Each entry has
 * title lines, a description, images, an action URL, a numeric type, a show string, tags, an
 * optional colored subscript label and an ItemRanking. The ItemRanking describes what appears at
 * the item's right and is typed by a string, not an int.
 */
package com.sysato.comic.models.rank;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.ExtraPageCache;
import com.bravovio.web.annotations.PageData;

@JSONType
@ExtraPageCache
public class RankCartoonResult extends RequestResult {
    @PageData
    @JSONField(name = "data")
    public RankCartoon[] data;

    @JSONType
    public static class RankCartoon {

        @JSONField(name = "id")
        public int id;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "sub_title")
        public String subTitle;

        @JSONField(name = "description")
        public String description;

        @JSONField(name = "image_url")
        public String imageUrl;

        @JSONField(name = "action_url")
        public String actionUrl;

        @JSONField(name = "type")
        public int type;

        @JSONField(name = "show_str")
        public String showStr;

        @JSONField(name = "superscript_image")
        public String superscriptImage;

        /**
         * Tags arrive as a single string, not as an array.
         */
        @JSONField(name = "tags")
        public String tags;

        @JSONField(name = "subscript")
        public Subscript subscript;

        @JSONField(name = "item_right_show")
        public ItemRanking itemRightShow;

    }

    @JSONType
    public static class Subscript {
        @JSONField(name = "color")
        public String color;

        @JSONField(name = "words")
        public String words;
    }

    @JSONType
    public static class ItemRanking {
        @JSONField(name = "type")
        public String type;

        @JSONField(name = "text")
        public String text;

        @JSONField(name = "image_url")
        public String imageUrl;
    }
}
