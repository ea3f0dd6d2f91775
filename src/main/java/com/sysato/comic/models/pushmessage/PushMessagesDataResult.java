/*
 * Maps the push-message response JSON with fastjson: a status string and a data object holding
 * message items plus the ids of messages already closed. Each item carries display colors, a click
 * target, closing rules, a weight, the pages it may appear in and styled text segments. Items also
 * act as a Comparator that orders by weight, highest first, and hold a shownCount field outside
 * the JSON name mapping.
 */
package com.sysato.comic.models.pushmessage;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import java.util.Comparator;

@JSONType
public class PushMessagesDataResult {

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "data")
    public PushMessageData data;

    @JSONType
    public static class PushMessageData {
        @JSONField(name = "messages")
        public PushMessageItem[] messages;

        @JSONField(name = "closed_message_ids")
        public String[] closedMessageIds;

    }

    @JSONType
    public static class PushMessageItem implements Comparator<PushMessageItem> {

        @JSONField(name = "id")
        public int id;

        @JSONField(name = "bg_color")
        public String bgColor;

        @JSONField(name = "text_color")
        public String textColor;

        @JSONField(name = "click_url")
        public String clickUrl;

        @JSONField(name = "close_after")
        public int closeAfter;

        @JSONField(name = "is_closeable")
        public boolean closeable;

        @JSONField(name = "close_when_switch")
        public boolean closeWhenSwitch;

        @JSONField(name = "weight")
        public int weight;

        @JSONField(name = "in_page")
        public String[] inPage;

        @JSONField(name = "created_at")
        public long createdAt;

        @JSONField(name = "content")
        public PushMessageItemContent[] contents;

        @JSONField(name = "daily_times")
        public int dailyTimes;

        public int shownCount;

        /**
         * True only when daily_times is exactly 1, so 0 or 2 give false.
         */
        public boolean isOncePerDay() {
            return dailyTimes == 1;
        }

        /**
         * Orders by descending weight: with lhs weight 2 and rhs weight 5 the result is 3, so the
         * heavier item sorts first. A null on either side counts as equal. Only the two arguments
         * are read, never this instance's fields.
         */
        @Override
        public int compare(PushMessageItem lhs, PushMessageItem rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            }
            return rhs.weight - lhs.weight;
        }
    }

    @JSONType
    public static class PushMessageItemContent {
        @JSONField(name = "text")
        public String text;

        @JSONField(name = "color")
        public String color;

        @JSONField(name = "ellipsis")
        public boolean ellipsis;
    }

}
