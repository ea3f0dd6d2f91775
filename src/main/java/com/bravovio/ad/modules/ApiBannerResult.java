package com.bravovio.ad.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

/**
 * House banner (AdQxunUtils.requestBanner): AdBannerView loads url in its WebView when status is
 * "success".
 */
@JSONType
public class ApiBannerResult {
    @JSONField(name = "status")
    public String status;
    @JSONField(name = "url")
    public String url;
}
