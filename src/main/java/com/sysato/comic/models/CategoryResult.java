/*
 * fastjson model of a category listing. The JSON data array maps to items that each have an id,
 * title, author, cover and superscript images, type, description, tag name, display string and an
 * optional colored subscript. The class carries ExtraPageCache, and its data array carries
 * PageData.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.ExtraPageCache;
import com.bravovio.web.annotations.PageData;

/**
 * 分类结果对象
 */
@JSONType
@ExtraPageCache
public class CategoryResult {
    @JSONField(name = "data")
    @PageData
    public CategoryItem[] data;

    /**
     * 角标
     */
    @JSONType
    public static class Subscript {
        @JSONField(name = "color")
        public String color;

        /**
         * This is the same words key that ApiCartoonsRecommend.Subscript maps to a field named
         * text.
         */
        @JSONField(name = "words")
        public String words;
    }

    /**
     * 分类项目
     */
    @JSONType
    public static class CategoryItem {
        @JSONField(name = "id")
        public int id;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "author")
        public String author;

        @JSONField(name = "img_url")
        public String imgUrl;

        @JSONField(name = "superscript_image")
        public String superscriptImage;

        @JSONField(name = "type")
        public int type;

        @JSONField(name = "description")
        public String description;

        @JSONField(name = "tag_name")
        public String tagName;

        @JSONField(name = "show_str")
        public String showStr;

        /**
         * 角标
         */
        @JSONField(name = "subscript")
        public Subscript subscript;
    }
}
