/*
 * Parses a paged list of messages from data. Each message carries the sender's nickname and image,
 * the message text, a comment id and status, and a nested cartoon summary held in Trend.
 * isPendingComment interprets the comment status.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.ExtraPageCache;
import com.bravovio.web.annotations.PageData;

@JSONType
@ExtraPageCache
public class OtherMessageResult {
    @JSONField(name = "data")
    @PageData
    public OtherMessageData[] data;

    @JSONType
    public static class OtherMessageData {
        /**
         * The cartoon key holds a Trend object with counts, titles and an image, and it is null
         * when the key is absent.
         */
        @JSONField(name = "cartoon")
        public Trend cartoon;
        @JSONField(name = "comment_id")
        public int commentId;
        @JSONField(name = "comment_status")
        public int commentStatus;
        @JSONField(name = "created_at")
        public long createdAt;
        @JSONField(name = "id")
        public int id;
        @JSONField(name = "image")
        public String image;
        @JSONField(name = "message")
        public String message;
        @JSONField(name = "nickname")
        public String nickname;

        /**
         * True when comment_status is 0. That includes a payload that omits the key, because the
         * int defaults to 0.
         */
        public boolean isPendingComment() {
            return this.commentStatus == 0;
        }
    }

    @JSONType
    public static class Trend {
        @JSONField(name = "comment_count")
        public int commentCount;
        @JSONField(name = "episode_title")
        public String episodeTitle;
        @JSONField(name = "image")
        public String image;
        @JSONField(name = "like_count")
        public int likeCount;
        @JSONField(name = "title")
        public String title;
    }
}
