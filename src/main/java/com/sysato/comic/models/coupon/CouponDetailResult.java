/*
 * Maps a page of coupons from the data key, tagged PageData. CouponItem declares no fields, so
 * each item maps no keys.
 */
package com.sysato.comic.models.coupon;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.PageData;

@JSONType
public class CouponDetailResult {
    @JSONField(name = "data")
    @PageData
    public CouponItem[] data;

    @JSONType
    public static class CouponItem {

    }
}
