/*
 * Holds a feedback list from data, marked PageData inside a PageCache class. Items declare no
 * fields, so each entry parses to an empty object.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.PageCache;
import com.bravovio.web.annotations.PageData;

@JSONType
@PageCache
public class FeedBackResult {
    @JSONField(name = "data")
    @PageData
    public FeedBackDataItem[] data;

    @JSONType
    public static class FeedBackDataItem {
    }
}
