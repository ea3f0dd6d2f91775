/*
 * Maps one page of comments. The data array, tagged PageData, holds comment items, and each item
 * has author details, counters, int flags and a list of reply snippets. Three of the flags get
 * boolean helpers. The class does not extend RequestResult.
 */
package com.sysato.comic.models.comment;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.ExtraPageCache;
import com.bravovio.web.annotations.PageData;

@JSONType
@ExtraPageCache
public class ApiCommentDetail {

    @JSONField(name = "data")
    @PageData
    public CommentItem[] data;

    @JSONType
    public static class CommentItem {
        @JSONField(name = "id")
        public int id;
        @JSONField(name = "type")
        public int type;
        @JSONField(name = "user_id")
        public int userId;
        @JSONField(name = "head_icon")
        public String headIcon;
        @JSONField(name = "nickname")
        public String nickname;
        @JSONField(name = "level")
        public int level;
        @JSONField(name = "content")
        public String content;
        @JSONField(name = "like_count")
        public int likeCount;
        @JSONField(name = "reply_count")
        public int replyCount;
        @JSONField(name = "is_like")
        public int isLike;
        @JSONField(name = "is_vip")
        public int isVip;
        @JSONField(name = "is_av_vip")
        public int isAvVip;
        @JSONField(name = "is_author")
        public int isAuthor;
        /**
         * Read as a long, so values beyond the int range still fit.
         */
        @JSONField(name = "created_at")
        public long createdAt;
        /**
         * Reply snippets carry only names and text, with no ids of their own or counters.
         */
        @JSONField(name = "reply_data")
        public ReplyItem[] replyData;

        /**
         * Only exactly 1 counts as true, so 0, 2 or -1 all give false. isLike() and isVip() use
         * the same test, and isAuthor has no such helper.
         */
        public boolean isAvVip() {
            return isAvVip == 1;
        }

        public boolean isLike() {
            return isLike == 1;
        }

        public boolean isVip() {
            return isVip == 1;
        }
    }

    /**
     * Each reply names by nickname both its writer and the user being answered.
     */
    @JSONType
    public static class ReplyItem {
        @JSONField(name = "user_id")
        public int userId;
        @JSONField(name = "nickname")
        public String nickname;
        @JSONField(name = "content")
        public String content;
        @JSONField(name = "be_reply_nickname")
        public String beReplyNickname;
    }
}
