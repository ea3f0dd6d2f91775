/*
 * Maps the list of ranking categories, each an id and a name, plus a next_refresh_time value; the
 * result class carries @MemoryCache.
 */
package com.sysato.comic.models.rank;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache
public class RankTypeResult extends RequestResult {

    @JSONField(name = "data")
    public RankType[] data;

    /**
     * Read as a long, so values beyond the int range are kept.
     */
    @JSONField(name = "next_refresh_time")
    public long nextRefreshTime;

    @JSONType
    public static class RankType {

        @JSONField(name = "id")
        public int id;

        @JSONField(name = "name")
        public String name;
    }

}
