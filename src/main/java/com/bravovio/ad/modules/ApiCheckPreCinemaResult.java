package com.bravovio.ad.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

/**
 * Answer of the pre-roll check (PreCinemaRequester): whether a pre-roll ad is to play before the
 * video, and of which vendor.
 */
@JSONType
public class ApiCheckPreCinemaResult {
    @JSONField(name = "enabled")
    public boolean enabled;
    @JSONField(name = "ad_type")
    public String adType;
}
