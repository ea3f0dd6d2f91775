/*
 * Parses the home poster screen. data fills posters with id, image, link and type. A separate
 * top-level menu array fills menu entries with a name, a URL and full and tiny image paths. Each
 * type prints its own fields through toString.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.MemoryCache;

import java.util.Arrays;

@JSONType
@MemoryCache
public class HomePosterListResult extends RequestResult {
    @JSONField(name = "data")
    public HomePosterListData[] posters;
    /**
     * menu sits beside data in the JSON. If either key is missing, that array stays null and
     * toString prints null for it.
     */
    @JSONField(name = "menu")
    public HomePosterMenuData[] menu;

    public String toString() {
        return "HomePosterListResult{data=" + Arrays.toString(this.posters) + ", menu=" + Arrays.toString(this.menu) + '}';
    }

    @JSONType
    public static class HomePosterMenuData {
        /**
         * image_path and tiny_image_path land in imgUrl and tinyImgUrl, and toString labels them
         * image_url and tiny_image_url.
         */
        @JSONField(name = "image_path")
        public String imgUrl;
        @JSONField(name = "id")
        public int menuId;
        @JSONField(name = "name")
        public String name;
        @JSONField(name = "tiny_image_path")
        public String tinyImgUrl;
        @JSONField(name = "url")
        public String url;

        public String toString() {
            return "HomePosterMenuData{id=" + this.menuId + ", name='" + this.name + '\'' + ", url='" + this.url + '\'' + ", tiny_image_url='" + this.tinyImgUrl + '\'' + ", image_url='" + this.imgUrl + '\'' + '}';
        }
    }

    /**
     * HomePosterListData prints its fields under their JSON keys, and a missing string prints as
     * null.
     */
    @JSONType
    public static class HomePosterListData {
        @JSONField(name = "id")
        public int id;
        @JSONField(name = "image_url")
        public String imageUrl;
        @JSONField(name = "link_url")
        public String linkUrl;
        @JSONField(name = "type")
        public int type;

        public String toString() {
            return "HomePosterListData{id=" + this.id + ", image_url='" + this.imageUrl + '\'' + ", link_url='" + this.linkUrl + '\'' + ", type=" + this.type + '}';
        }
    }
}
