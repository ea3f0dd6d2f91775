/*
 * fastjson model of an episode's comment response, holding status, timestamp, total and a list of
 * comments. Each comment has the same keys as ApiCommentsList.CommentItem and the same 0/1 flag
 * accessors, but reads created_at into an int rather than a long. toString on the result includes
 * every comment through the list's own toString.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import java.util.List;

@JSONType
public class ApiEpisodeCommentResult {

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "timestamp")
    public int timestamp;

    @JSONField(name = "total")
    public int total;

    @JSONField(name = "data")
    public List<ApiEpisodeComment> data;

    @JSONType
    public static class ApiEpisodeComment {

        @JSONField(name = "id")
        public int id;

        @JSONField(name = "nickname")
        public String nickname;

        /**
         * Stored as 0 or 1, and isVipUser treats only 1 as true.
         */
        @JSONField(name = "is_vip")
        public int isVip;

        @JSONField(name = "is_av_vip")
        public int isAvVip;

        @JSONField(name = "image_url")
        public String imageUrl;

        @JSONField(name = "content")
        public String content;

        @JSONField(name = "user_id")
        public int userId;

        @JSONField(name = "level")
        public int level;

        @JSONField(name = "like_count")
        public int likeCount;

        @JSONField(name = "comment_count")
        public int commentCount;

        @JSONField(name = "is_like")
        public int isLike;

        /**
         * Held as an int here, so a value above Integer.MAX_VALUE, such as a time in milliseconds,
         * cannot be held.
         */
        @JSONField(name = "created_at")
        public int createdAt;

        @JSONField(name = "type")
        public int type;

        @JSONField(name = "label_image")
        public String labelImage;

        public boolean isSpecialType() {
            return 2 == type;
        }

        /**
         * Any value other than 1, including the 0 left when the key is absent, reads as false.
         */
        public boolean isAvVipUser() {
            return isAvVip == 1;
        }

        public boolean isLiked() {
            return isLike == 1;
        }

        public boolean isVipUser() {
            return isVip == 1;
        }

        /**
         * Marks the comment as liked locally by setting isLike to 1. likeCount is not incremented.
         */
        public void markLiked() {
            isLike = 1;
        }

        /**
         * Prints isVip but not isAvVip, so AV VIP status never shows in the string form of a
         * comment.
         */
        @Override
        public String toString() {
            return "ApiEpisodeComment{" +
                    "id=" + id +
                    ", nickname='" + nickname + '\'' +
                    ", isVip=" + isVip +
                    ", imageUrl='" + imageUrl + '\'' +
                    ", content='" + content + '\'' +
                    ", userId=" + userId +
                    ", level=" + level +
                    ", likeCount=" + likeCount +
                    ", commentCount=" + commentCount +
                    ", isLike=" + isLike +
                    ", createdAt=" + createdAt +
                    ", type=" + type +
                    ", labelImage='" + labelImage + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "ApiEpisodeCommentResult{" +
                "status='" + status + '\'' +
                ", timestamp=" + timestamp +
                ", total=" + total +
                ", data=" + data +
                '}';
    }
}
