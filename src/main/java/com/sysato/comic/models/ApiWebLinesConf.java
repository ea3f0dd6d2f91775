/*
 * Locally cached fastjson model of the web line configuration. The JSON data array maps to lines,
 * and each line has a name and an array of rule strings.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.LocalCache;

@JSONType
@LocalCache
public class ApiWebLinesConf {

    @JSONField(name = "data")
    public WebLine[] lines;

    @JSONType
    public static class WebLine {

        @JSONField(name = "name")
        public String name;

        @JSONField(name = "rules")
        public String[] rules;
    }
}
