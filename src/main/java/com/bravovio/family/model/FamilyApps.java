/*
 * Holds a JSON reply bound by fastjson, with the outer class marked @MemoryCache. The "status" key
 * fills status, and the "data" array fills apps. Each FamilyApp entry carries a name, its package
 * names, normal and gray icon URLs, a click URL and an md5 string.
 */
package com.bravovio.family.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache
public class FamilyApps {
    @JSONField(name = "status")
    public String            status;
    @JSONField(name = "data")
    public FamilyApp[]       apps;

    @JSONType
    public static class FamilyApp {
        @JSONField(name = "name")
        public String   name;
        @JSONField(name = "package_names")
        public String[] packageNames;
        @JSONField(name = "icon_url")
        public String   iconUrl;
        @JSONField(name = "icon_url_gray")
        public String   iconUrlGray;
        @JSONField(name = "click_url")
        public String   clickUrl;
        @JSONField(name = "md5")
        public String   md5;
    }
}
