/*
 * Maps a response whose data key holds a list of Post items, annotated with MemoryCache and
 * PageCache, with the list marked as PageData.
 */
package com.sysato.community.models;

@com.alibaba.fastjson.annotation.JSONType
@com.bravovio.web.annotations.MemoryCache
@com.bravovio.web.annotations.PageCache
public class SpecialPosts {

    @com.alibaba.fastjson.annotation.JSONField(name = "data")
    @com.bravovio.web.annotations.PageData
    public java.util.List<Post> data;

}
