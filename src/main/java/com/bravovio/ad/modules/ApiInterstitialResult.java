package com.bravovio.ad.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

/**
 * House interstitial (AdQxunUtils.requestInterstitial): the image with its click target, its size
 * in dp (0 takes the image's own size), the tracking URLs of a show and of a click, and the data
 * sent back with the show report.
 */
@JSONType
public class ApiInterstitialResult {
    @JSONField(name = "status")
    public String status;
    @JSONField(name = "image_url")
    public String imageUrl;
    @JSONField(name = "click_url")
    public String clickUrl;
    @JSONField(name = "width")
    public int width;
    @JSONField(name = "height")
    public int height;
    @JSONField(name = "show_track_urls")
    public String[] showTrackUrls;
    @JSONField(name = "click_track_urls")
    public String[] clickTrackUrls;
    @JSONField(name = "report_data")
    public String reportData;
}
