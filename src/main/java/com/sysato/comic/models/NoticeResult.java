/*
 * Parses notices from data, each with id, title, content, URL, creation time and an int new flag.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class NoticeResult {
    @JSONField(name = "data")
    public NoticeItem[] notices;

    @JSONType
    public static class NoticeItem {
        @JSONField(name = "content")
        public String content;
        @JSONField(name = "create_time")
        public long createTime;
        /**
         * is_new stays an int, and a missing key reads as 0.
         */
        @JSONField(name = "is_new")
        public int isNew;
        @JSONField(name = "id")
        public int noticeId;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "url")
        public String url;
    }
}
