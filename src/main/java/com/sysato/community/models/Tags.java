/*
 * Maps a tag list response from JSON: the data key holds entries that each pair a numeric id with
 * a name, and the class is annotated with LocalCache.
 */
package com.sysato.community.models;

@com.alibaba.fastjson.annotation.JSONType
@com.bravovio.web.annotations.LocalCache
public class Tags {

    @com.alibaba.fastjson.annotation.JSONField(name = "data")
    public java.util.List<Data> dataList;

    @com.alibaba.fastjson.annotation.JSONType
    public static class Data {
        /**
         * A missing id key leaves 0.
         */
        @com.alibaba.fastjson.annotation.JSONField(name = "id")
        public int id;
        @com.alibaba.fastjson.annotation.JSONField(name = "name")
        public String name;
    }
}
