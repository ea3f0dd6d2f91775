/*
 * Fastjson model that binds the response's "data" object to entrance, which holds an image URL, a
 * title and a click URL. The class extends RequestResult.
 */
package com.bravovio.ad.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class ApiIpEntranceResult extends RequestResult {
    @JSONField(name = "data")
    public IpEntrance entrance;

    @JSONType
    public static class IpEntrance {
        @JSONField(name = "image_url")
        public String imageUrl;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "click_url")
        public String clickUrl;

        /**
         * Both toString methods only format the fields as text. entrance prints as null when data
         * was absent.
         */
        @Override
        public String toString() {
            return "IpEntrance{" +
                    "imageUrl='" + imageUrl + '\'' +
                    ", title='" + title + '\'' +
                    ", clickUrl='" + clickUrl + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "ApiIpEntranceResult{" +
                "data=" + entrance +
                '}';
    }
}
