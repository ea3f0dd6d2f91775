/*
 * Registration response in which the new user's id comes from the nested "data" object, while the
 * access token sits beside it at the top level.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

/**
 * 注册结果
 */
@JSONType
public class RegisterResult extends RequestResult {

    @JSONField(name = "data")
    public RegisterUserData userData;

    @JSONField(name = "access_token")
    public String accessToken;

    @JSONType
    public static class RegisterUserData {
        @JSONField(name = "id")
        public int userId;
    }
}
