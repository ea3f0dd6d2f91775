/*
 * Parses the home list's sections from data. Each section carries a category id and image,
 * more-link images and URL, layout counts, a title, its cartoon entries and a page counter.
 * HomeListCartoonData and Subscript declare no fields, so their JSON parses to empty objects.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

import java.util.Arrays;

@JSONType
public class HomeListResult extends RequestResult {
    @JSONField(name = "data")
    public HomeListData[] items;

    public String toString() {
        return "HomeListResult{data=" + Arrays.toString(this.items) + '}';
    }

    @JSONType
    public static class HomeListData {
        /**
         * The underscore field names equal their keys. Only list_num and title map to differently
         * named fields, mListNum and mTitle.
         */
        @JSONField(name = "category_id")
        public int category_id;
        @JSONField(name = "category_img")
        public String category_img;
        @JSONField(name = "cartoon_data")
        public HomeListCartoonData[] cartoon_data;
        @JSONField(name = "line_num")
        public int line_num;
        /**
         * Has no JSONField and starts at 1, so a payload without an mPage key leaves the page at
         * 1.
         */
        public int mPage = 1;
        @JSONField(name = "more_img")
        public String more_img;
        @JSONField(name = "more_link")
        public String more_link;
        @JSONField(name = "list_num")
        public int mListNum;
        @JSONField(name = "title")
        public String mTitle;
        @JSONField(name = "take_turns")
        public int take_turns;

        /**
         * Prints mListNum and mTitle under their JSON keys. cartoon_data goes through
         * Arrays.toString, which prints null for a missing array.
         */
        public String toString() {
            return "HomeListData{category_id=" + this.category_id + ", category_img='" + this.category_img + '\'' + ", more_img='" + this.more_img + '\'' + ", more_link='" + this.more_link + '\'' + ", line_num=" + this.line_num + ", list_num=" + this.mListNum + ", take_turns=" + this.take_turns + ", title='" + this.mTitle + '\'' + ", cartoon_data=" + Arrays.toString(this.cartoon_data) + ", page=" + this.mPage + '}';
        }
    }

    @JSONType
    public static class HomeListCartoonData {

        @JSONType
        public static class Subscript {
        }
    }
}
