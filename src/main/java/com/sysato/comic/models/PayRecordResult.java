/*
 * Parses purchase records from data, each with its own episodes array. Both levels carry the
 * PageCache and PageData markers, and episode entries declare no fields.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.PageCache;
import com.bravovio.web.annotations.PageData;

@JSONType
@PageCache
public class PayRecordResult {
    @JSONField(name = "data")
    @PageData
    public PayRecordData[] data;

    @JSONType
    @PageCache
    public static class PayRecordData {
        @JSONField(name = "episodes")
        @PageData
        public PayRecordEpisodeData[] episodes;
    }

    @JSONType
    @PageCache
    public static class PayRecordEpisodeData {
    }
}
