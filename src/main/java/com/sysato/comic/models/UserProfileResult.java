/*
 * Memory-cached profile response with a top-level error code and a "data" object. That object
 * holds identity, linked account ids, balance, membership flags with their expiry times, personal
 * details and the coupon count.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache
public class UserProfileResult extends RequestResult {

    /**
     * Read from the response's error_code key, alongside whatever RequestResult itself declares.
     */
    @JSONField(name = "error_code")
    public int errorCode;

    @JSONField(name = "data")
    public UserProfileData data;

    @JSONType
    public static class UserProfileData {
        @JSONField(name = "id")
        public int userId;

        @JSONField(name = "nickname")
        public String nickname;

        @JSONField(name = "image_url")
        public String imageUrl;

        @JSONField(name = "facebook_id")
        public String facebookId;

        @JSONField(name = "google_id")
        public String googleId;

        @JSONField(name = "balance")
        public int balance;

        /**
         * Kept as an int; once UserSession copies it, only a value of 1 makes UserSession.isVip()
         * true.
         */
        @JSONField(name = "is_vip")
        public int isVip;

        @JSONField(name = "is_av_vip")
        public int isAvVip;

        /**
         * 会员过期时间
         */
        @JSONField(name = "vip_expire_time")
        public long vipExpireTime;

        /**
         * 视听会员过期时间
         */
        @JSONField(name = "av_vip_expire_time")
        public long avVipExpireTime;

        /**
         * 月卡过期时间
         */
        @JSONField(name = "month_card_expire_time")
        public long monthCardExpireTime;

        @JSONField(name = "level")
        public int level;

        /**
         * 性别
         */
        @JSONField(name = "gender")
        public int gender;

        @JSONField(name = "birthday")
        public String birthday;

        @JSONField(name = "email")
        public String email;

        /**
         * Once UserSession copies this value over, UserSession.hasEmailActivatedAt checks whether
         * it is non-empty.
         */
        @JSONField(name = "email_activated_at")
        public String emailActivatedAt;

        /**
         * 阅读券的quantity
         */
        @JSONField(name = "readcoupon")
        public int readCoupon;
    }
}
