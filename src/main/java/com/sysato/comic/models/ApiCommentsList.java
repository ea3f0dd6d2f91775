/*
 * fastjson model of a comment list that extends RequestResult with a status, a total count and an
 * array of comments. Each comment keeps server flags as 0/1 ints and exposes boolean accessors
 * over them. markLiked changes only the local is_like flag.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class ApiCommentsList extends RequestResult {

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "data")
    public CommentItem[] comments;

    @JSONField(name = "total")
    public int total;

    @JSONType
    public static class CommentItem {

        @JSONField(name = "id")
        public int id;
        @JSONField(name = "nickname")
        public String nickname;

        @JSONField(name = "level")
        public int level;
        @JSONField(name = "image_url")
        public String imageUrl;
        @JSONField(name = "content")
        public String content;
        @JSONField(name = "type")
        public int type;
        @JSONField(name = "created_at")
        public long createdAt;
        @JSONField(name = "is_vip")
        public int isVip;
        @JSONField(name = "is_av_vip")
        public int isAvVip;
        @JSONField(name = "comment_count")
        public int commentCount;
        @JSONField(name = "like_count")
        public int likeCount;
        @JSONField(name = "is_like")
        public int isLike;
        @JSONField(name = "user_id")
        public int userId;
        @JSONField(name = "label_image")
        public String labelImage;

        /**
         * True only when type equals 2, so any other type, including the default 0, gives false.
         */
        public boolean isSpecialType() {
            return 2 == type;
        }

        /**
         * Each flag accessor compares against exactly 1, so a value such as 2 reads as false.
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
         * Sets isLike to 1 so that isLiked returns true. likeCount is left unchanged.
         */
        public void markLiked() {
            isLike = 1;
        }
    }
}
