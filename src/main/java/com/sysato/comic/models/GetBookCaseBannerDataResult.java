/*
 * Adds no fields to RequestResult and carries the MemoryCache and LocalCache markers. Its nested
 * BannerData declares no fields.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.LocalCache;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache
@LocalCache
public class GetBookCaseBannerDataResult extends RequestResult {

    @JSONType
    public static class BannerData {
    }
}
