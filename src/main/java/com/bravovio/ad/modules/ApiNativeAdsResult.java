/*
 * Fastjson model of a native ad response whose single ad object sits under "data". The object
 * holds the image size, position, click URL, brand flag, name, description, button title and
 * score.
 */
package com.bravovio.ad.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiNativeAdsResult {
    @JSONField(name = "data")
    public Data data;

    @JSONType
    public static class Data {
        /**
         * Numeric fields and isBrand keep 0 or false when their keys are missing.
         */
        @JSONField(name = "id")
        public int id;
        @JSONField(name = "image")
        public String image;
        @JSONField(name = "width")
        public int width;
        @JSONField(name = "height")
        public int height;
        @JSONField(name = "position")
        public int position;
        @JSONField(name = "click_url")
        public String clickUrl;
        @JSONField(name = "is_brand")
        public boolean isBrand;
        @JSONField(name = "name")
        public String name;
        @JSONField(name = "description")
        public String description;
        @JSONField(name = "title_for_click_button")
        public String titleForClickButton;
        @JSONField(name = "score")
        public float score;
        /**
         * Starts as true, so a response without is_ad still reads as an ad. Only an explicit false
         * clears it.
         */
        @JSONField(name = "is_ad")
        public boolean isAd = true;

        /**
         * Labels the fields with their JSON key names rather than their Java names.
         */
        @Override
        public String toString() {
            return "Data{" +
                    "id=" + id +
                    ", image='" + image + '\'' +
                    ", width=" + width +
                    ", height=" + height +
                    ", position=" + position +
                    ", click_url='" + clickUrl + '\'' +
                    ", is_brand=" + isBrand +
                    ", name='" + name + '\'' +
                    ", description='" + description + '\'' +
                    ", title_for_click_button='" + titleForClickButton + '\'' +
                    ", score=" + score +
                    ", is_ad=" + isAd +
                    '}';
        }
    }
}
