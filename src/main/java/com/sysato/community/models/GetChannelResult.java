package com.sysato.community.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.PageCache;
import com.bravovio.web.annotations.PageData;

import java.util.List;

/**
 * The forum channels (forum/getchannels), delivered as a ListResult of Chanel.
 */
@JSONType
@PageCache
public class GetChannelResult {

    @JSONField(name = "data")
    @PageData
    public List<Chanel> data;

    @JSONType
    public static class Chanel {
        @JSONField(name = "id")
        public int id;
        @JSONField(name = "name")
        public String name;
    }
}
