/*
 * Maps a response whose data object carries one boolean, checkStatus. A missing data leaves user
 * null, and a missing key leaves false.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class NewUserResult extends RequestResult {
    @JSONField(name = "data")
    public NewUser user;

    @JSONType
    public static class NewUser {
        @JSONField(name = "checkStatus")
        public boolean checkStatus;
    }
}
