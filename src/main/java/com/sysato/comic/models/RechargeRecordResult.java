/*
 * Response model for a paged list of recharge records read from the "data" array, each record
 * carrying its time, amounts, price text and flags.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.ExtraPageCache;
import com.bravovio.web.annotations.PageData;

@JSONType
@ExtraPageCache
public class RechargeRecordResult extends RequestResult {

    @PageData
    @JSONField(name = "data")
    public RechargeRecordData[] data;

    @JSONType
    public static class RechargeRecordData {

        /**
         * createdAt is an int, so the values bound here must fit in 32 bits.
         */
        @JSONField(name = "created_at")
        public int createdAt;

        @JSONField(name = "rice")
        public int rice;

        /**
         * 赠送
         */
        @JSONField(name = "present")
        public int presentCount;

        @JSONField(name = "price")
        public String price;

        @JSONField(name = "vip")
        public int vip;

        /**
         * Source of the record (1 system, 2 welfare, 0 and 3 show the price); 3 is also the VIP
         * subscription mode.
         */
        @JSONField(name = "utimes")
        public int utimes;

        /**
         * Starts at -1, which stays when the response has no month_card key, so a missing key can
         * be told apart from a sent 0.
         */
        @JSONField(name = "month_card")
        public int monthCard = -1;
    }

}
