package com.sysato.community.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.PageCache;
import com.bravovio.web.annotations.PageData;

import java.util.List;

/**
 * One page of the full Korean live list (koreaVideos/list).
 */
@JSONType
@PageCache
public class GetKoreaVideosListResult {

    @JSONField(name = "data")
    @PageData
    public List<Live> data;

    @JSONType
    public static class Live {
        @JSONField(name = "id")
        public int id;
        @JSONField(name = "imageUrl")
        public String imageUrl;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "description")
        public String description;
    }
}
