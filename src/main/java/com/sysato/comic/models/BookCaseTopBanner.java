/*
 * Memory-cached RequestResult whose JSON data array maps to banners, each holding an image URL and
 * an action URL.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.MemoryCache;

/**
 * 书架顶部banner接口
 */
@JSONType
@MemoryCache
public class BookCaseTopBanner extends RequestResult {

    /**
     * Null when the response lacks a data key.
     */
    @JSONField(name = "data")
    public TopBanner[] banners;

    @JSONType
    public static class TopBanner {

        @JSONField(name = "image_url")
        public String imageUrl;

        /**
         * 动作地址
         */
        @JSONField(name = "action_url")
        public String actionUrl;
    }
}
