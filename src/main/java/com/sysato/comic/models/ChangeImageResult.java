/*
 * fastjson model of an image change response, holding a status and a data object with one url
 * string.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ChangeImageResult {

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "data")
    public Data data;

    @JSONType
    public static class Data {

        @JSONField(name = "url")
        public String url;
    }
}
