/*
 * Maps a home dialog response: a status plus a data object with image, link, count, end time, sub
 * id and a one-day interval flag.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class HomeDialogResult {
    @JSONField(name = "data")
    public DialogResult dialog;
    @JSONField(name = "status")
    public String status;

    @JSONType
    public static class DialogResult {
        @JSONField(name = "count")
        public int count;
        @JSONField(name = "end_time")
        public long endTime;
        @JSONField(name = "image_url")
        public String imageUrl;
        @JSONField(name = "interval_one_day")
        public int intervalOneDay;
        @JSONField(name = "link_url")
        public String linkUrl;
        /**
         * shownToday and shownTotal have no JSONField, so they parse only from keys with those
         * exact names and otherwise stay 0.
         */
        public int shownToday;
        public int shownTotal;
        @JSONField(name = "sub_id")
        public int subId;

        /**
         * True only when interval_one_day is 1. A missing key gives 0 and false.
         */
        public boolean isIntervalOneDay() {
            return this.intervalOneDay == 1;
        }
    }
}
