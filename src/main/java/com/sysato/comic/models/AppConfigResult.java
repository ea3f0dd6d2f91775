/*
 * Memory-cached RequestResult whose JSON data object maps to AppConfig, which holds a recharge
 * description, a read coupon count and a comic prefetch switch.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache
public class AppConfigResult extends RequestResult {

    @JSONField(name = "data")
    public AppConfig appConfig;

    @JSONType
    public static class AppConfig {

        @JSONField(name = "recharge_describe")
        public String rechargeDescribe;

        @JSONField(name = "readcoupon")
        public int readCoupon;

        /**
         * 是否开启漫画预加载功能
         */
        @JSONField(name = "android_comic_prefetch_enabled")
        public boolean androidComicPrefetchEnabled = true;
    }
}
