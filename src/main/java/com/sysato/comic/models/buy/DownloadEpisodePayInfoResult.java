/*
 * Maps the pricing reply for downloading episodes. The reply holds a list of batch offers, each
 * pairing an episode count with a percentage discount, plus a vip discount and a full price. Two
 * helpers turn those percentages into price multipliers.
 */
package com.sysato.comic.models.buy;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class DownloadEpisodePayInfoResult extends RequestResult {
    @JSONField(name = "data")
    public PayInfo payInfo;

    @JSONType
    public static class PayInfo {
        @JSONField(name = "batch_results")
        public PackBuyItem[] batchResults;
        @JSONField(name = "vip_discount")
        public int vipDiscount;
        @JSONField(name = "full_price")
        public int fullPrice;
        @JSONField(name = "only_for_full_price")
        public int onlyForFullPrice;

        /**
         * Turns the whole-number percent into a multiplier: a vipDiscount of 20 gives (100 - 20) /
         * 100f = 0.8, and 0 gives 1.0.
         */
        public float getVipDiscountRate() {
            return (100 - vipDiscount) / 100f;
        }
    }

    @JSONType
    public static class PackBuyItem {
        @JSONField(name = "episodes_count")
        public int episodesCount;
        @JSONField(name = "discount")
        public int discount;

        /**
         * Same rule per batch: a discount of 15 gives 0.85.
         */
        public float getDiscountRate() {
            return (100 - discount) / 100f;
        }
    }
}
