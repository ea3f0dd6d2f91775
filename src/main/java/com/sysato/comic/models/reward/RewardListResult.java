/*
 * Maps a reward ranking: entries with a user name, icon, rice amount, VIP flags and level, plus
 * the current user's rice total and an end time kept as a string.
 */
package com.sysato.comic.models.reward;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache
public class RewardListResult extends RequestResult {

    @JSONField(name = "data")
    public RewardListItem[] data;

    @JSONField(name = "user_rice")
    public int userRice;

    @JSONField(name = "end_time")
    public String endTime;

    @JSONType
    public static class RewardListItem {
        /**
         * JSON keys are renamed here: name becomes nickname, icon becomes avatar, and rice becomes
         * count.
         */
        @JSONField(name = "name")
        public String nickname;

        @JSONField(name = "icon")
        public String avatar;

        @JSONField(name = "rice")
        public int count;

        @JSONField(name = "is_vip")
        public int vip;

        @JSONField(name = "is_av_vip")
        public int avVip;

        @JSONField(name = "level")
        public int level;

        /**
         * The VIP flags arrive as ints. Each helper returns true only for the value 1, so 0 or 2
         * read as false.
         */
        public boolean isAvVip() {
            return avVip == 1;
        }

        public boolean isVip() {
            return vip == 1;
        }

    }

}
