/*
 * Maps a reply carrying a single value, the auto subscription status, as an int that reads 0 when
 * the key is missing.
 */
package com.sysato.comic.models.buy;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class SubscribeStatusResult extends RequestResult {
    @JSONField(name = "data")
    public SubscribeStatus subscribeStatus;

    @JSONType
    public static class SubscribeStatus {
        @JSONField(name = "auto_subscription_status")
        public int autoSubscriptionStatus;
    }
}
