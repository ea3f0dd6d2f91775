/*
 * Fastjson model of the splash response that SplashView consumes: a status, a message and an array
 * of items under "data". SplashView shows items only when status is "success" and the array is
 * non-empty.
 */
package com.bravovio.ad.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import java.util.Arrays;

@JSONType
public class ApiSplashesResult {
    @JSONField(name = "status")
    public String status;
    @JSONField(name = "message")
    public String message;
    @JSONField(name = "data")
    public TCApiSplashesResultItem[] splashes;

    @JSONType
    public static class TCApiSplashesResultItem {
        @JSONField(name = "id")
        public int id;
        /**
         * SplashView treats this as milliseconds and replaces zero or negative values with 3000.
         */
        @JSONField(name = "duration")
        public int duration;
        @JSONField(name = "image")
        public String image;
        /**
         * Seconds since the epoch. Once the current second is past this value, SplashView reports
         * failure and stops the batch.
         */
        @JSONField(name = "end_at")
        public int endAt;
        /**
         * A value that starts with outhttp is opened externally after the leading "out" is
         * removed. Any other value goes to onAdMessage.
         */
        @JSONField(name = "click_url")
        public String clickUrl;
        /**
         * impressions are sent once, when the first item of a batch is displayed. clickImpressions
         * are sent on every click.
         */
        @JSONField(name = "impressions")
        public String[] impressions;
        @JSONField(name = "click_impressions")
        public String[] clickImpressions;

        @Override
        public String toString() {
            return "TCApiSplashesResultItem{" +
                    "id=" + id +
                    ", duration=" + duration +
                    ", image='" + image + '\'' +
                    ", end_at=" + endAt +
                    ", click_url='" + clickUrl + '\'' +
                    ", impressions=" + Arrays.toString(impressions) +
                    ", click_impressions=" + Arrays.toString(clickImpressions) +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "ApiSplashesResult{" +
                "status='" + status + '\'' +
                ", message='" + message + '\'' +
                ", splashes=" + Arrays.toString(splashes) +
                '}';
    }
}
