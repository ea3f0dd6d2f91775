/*
 * Response model whose "data" array holds read coupons. The two helpers fold that array into a
 * total remaining count and the latest expiry time.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

import java.io.Serializable;

@JSONType
public class ReadCouponResult extends RequestResult implements Serializable {

    @JSONField(name = "data")
    public ReadCoupon[] coupons;

    /**
     * Sums remainingCount over every coupon, so counts 3 and 5 give 8. A null array yields 0.
     */
    public int getTotalRemainingCount() {
        ReadCoupon[] coupons = this.coupons;
        if (coupons != null) {
            int count = 0;
            for (ReadCoupon coupon : coupons) {
                count += coupon.remainingCount;
            }
            return count;
        }
        return 0;
    }

    /**
     * 获取最新的过期时间
     */
    public long getLatestExpireAt() {
        // Starts at 0 and keeps the largest expireAt seen. A null or empty array, or coupons whose
        // expiry is not above 0, therefore yield 0.
        long latestExpireAt = 0;
        ReadCoupon[] coupons = this.coupons;
        if (coupons != null) {
            for (ReadCoupon coupon : coupons) {
                if (coupon.expireAt > latestExpireAt) {
                    latestExpireAt = coupon.expireAt;
                }
            }
        }
        return latestExpireAt;
    }

    @JSONType
    public static class ReadCoupon implements Serializable {
        @JSONField(name = "expire_at")
        public long expireAt;
        @JSONField(name = "remaining_count")
        public int remainingCount;
    }
}
