/*
 * Tag search response whose "data" array holds tag items. Unlike the other list results it does
 * not extend RequestResult, and it uses @PageCache.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.PageCache;
import com.bravovio.web.annotations.PageData;

@JSONType
@PageCache
public class SearchTagResult {

    @PageData
    @JSONField(name = "data")
    public SearchTagItem[] data;

    @JSONType
    public static class SearchTagItem {
    }
}
