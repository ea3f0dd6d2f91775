/*
 * Parses the data array of payment items, each pairing an item_id with a shop_id, both held as
 * strings.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class PaymentItemResult extends RequestResult {
    @JSONField(name = "data")
    public PaymentItemResultData[] items;

    @JSONType
    public static class PaymentItemResultData {
        @JSONField(name = "item_id")
        public String itemId;
        @JSONField(name = "shop_id")
        public String shopId;
    }
}
