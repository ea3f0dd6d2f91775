/*
 * Response for a read-coupon check that gives the unlock status, the owned coupon count and the
 * last expiry. The -1 defaults survive when a key is absent, so a missing value differs from a
 * sent 0.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class UserReadCouponResult extends RequestResult {

    /**
     * 当前解锁状态, 1是已解锁
     */
    @JSONField(name = "unlock_status")
    public int unlockStatus;

    /**
     * 当前用户拥有的阅读券数量
     */
    @JSONField(name = "read_coupon_count")
    public int readCouponCount = -1;

    /**
     * 最后过期的时间戳
     */
    @JSONField(name = "last_expire_time")
    public long lastExpireTime = -1;

    /**
     * True only for unlock_status 1; an absent key leaves 0, which reads as locked.
     */
    public boolean isUnlocked() {
        return unlockStatus == 1;
    }
}
