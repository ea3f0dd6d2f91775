/*
 * Parses a message list: data fills messages, alongside status, total_count and description. Each
 * message item is Serializable.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.MemoryCache;

import java.io.Serializable;

@JSONType
@MemoryCache
public class MangaMessageResult {
    @JSONField(name = "data")
    public MangaMessageItemResult[] messages;
    @JSONField(name = "status")
    public String status;
    @JSONField(name = "total_count")
    public int totalCount;
    @JSONField(name = "description")
    public String description;

    @JSONType
    public static class MangaMessageItemResult implements Serializable {
        @JSONField(name = "content")
        public String content;
        @JSONField(name = "create_time")
        public long create_time;
        @JSONField(name = "id")
        public int id;
        /**
         * isNew starts true and has no JSONField, so it turns false only through a key named isNew
         * or through code that assigns it.
         */
        public boolean isNew = true;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "url")
        public String url;

        public MangaMessageItemResult() {
        }
    }
}
