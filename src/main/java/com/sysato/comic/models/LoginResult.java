/*
 * Maps a login response: access_token sits at the top level beside the data object, whose user
 * type declares no fields.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class LoginResult extends RequestResult {
    @JSONField(name = "access_token")
    public String access_token;
    @JSONField(name = "data")
    public LoginUserData userData;

    @JSONType
    public static class LoginUserData {
    }
}
