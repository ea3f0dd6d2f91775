/*
 * fastjson model of a calendar list response, marked for both memory and local caching. It extends
 * RequestResult with a status, a timestamp, a total count and a list of items.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.LocalCache;
import com.bravovio.web.annotations.MemoryCache;

import java.util.List;

@JSONType
@MemoryCache
@LocalCache
public class ApiCalenderListResult extends RequestResult {

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "timestamp")
    public int timestamp;

    @JSONField(name = "total_count")
    public int totalCount;

    /**
     * The items are of the nested ApiCalenderListItem type, which declares no fields, so parsing
     * fills in none of their content.
     */
    @JSONField(name = "data")
    public List<ApiCalenderListItem> data;

    @Override
    public String toString() {
        return "ApiCalenderListResult{" +
                "status='" + status + '\'' +
                ", timestamp=" + timestamp +
                ", totalCount=" + totalCount +
                ", data=" + data +
                '}';
    }

    @JSONType
    public static class ApiCalenderListItem {
        @JSONType
        public static class Subscript {

        }
    }
}
