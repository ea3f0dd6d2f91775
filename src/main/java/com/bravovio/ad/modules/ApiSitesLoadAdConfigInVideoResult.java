/*
 * Holds two flags that fastjson binds from banner_show_1kxun_first and
 * interstitial_show_1kxun_first, and each reads false when its key is absent. BrandAd has no
 * fields.
 */
package com.bravovio.ad.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache
public class ApiSitesLoadAdConfigInVideoResult {
    @JSONField(name = "banner_show_1kxun_first")
    public boolean bannerShowFirst;
    @JSONField(name = "interstitial_show_1kxun_first")
    public boolean interstitialShowFirst;

    @JSONType
    public static class BrandAd {
    }
}
