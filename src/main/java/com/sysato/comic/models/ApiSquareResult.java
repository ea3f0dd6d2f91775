package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.MemoryCache;

/**
 * Search recommendations; SearchActivity shows them only when status is "success" and data is set.
 */
@JSONType
@MemoryCache
public class ApiSquareResult {
    @JSONField(name = "status")
    public String status;
    @JSONField(name = "data")
    public ApiSquareItem[] data;

    @JSONType
    public static class ApiSquareItem {
        @JSONField(name = "link")
        public String link;
    }
}
