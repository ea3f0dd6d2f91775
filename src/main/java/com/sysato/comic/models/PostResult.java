/*
 * Maps a post response: error_code as an int, and data read as a plain string into message.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class PostResult extends RequestResult {
    @JSONField(name = "error_code")
    public int error_code;
    @JSONField(name = "data")
    public String message;
}
