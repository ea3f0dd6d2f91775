package com.sysato.community.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.PageCache;
import com.bravovio.web.annotations.PageData;

import java.util.List;

/**
 * One page of forum videos of a type (forum/ForumVideos?type: 1 anime, 2 Korean TV, 3 variety,
 * 4 games).
 */
@JSONType
@PageCache
public class ForumVideos {

    @JSONField(name = "data")
    @PageData
    public List<Data> data;

    @JSONType
    public static class Data {
        @JSONField(name = "id")
        public int id;
        @JSONField(name = "image")
        public String image;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "avg_score")
        public float avgScore;
        @JSONField(name = "is_following")
        public boolean isFollowing;
        @JSONField(name = "episodes_count")
        public int episodesCount;
    }
}
