/*
 * Adds a plain string data field, read from the JSON key data, to the fields inherited from
 * RequestResult.
 */
package com.sysato.community.models;

@com.alibaba.fastjson.annotation.JSONType
public class SendPostResult extends com.bravovio.web.RequestResult {

    @com.alibaba.fastjson.annotation.JSONField(name = "data")
    public String data;
}
