/*
 * Favorites sync response that keeps the "data" payload as one raw string rather than parsed
 * objects.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class SynchronousCloudFavoriteResult extends RequestResult {
    /**
     * 收藏夹数据
     */
    @JSONField(name = "data")
    public String cloudFavorites;
}
