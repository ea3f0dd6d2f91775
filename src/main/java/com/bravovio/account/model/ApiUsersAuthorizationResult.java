/*
 * Holds the parsed reply of a user authorization call, with fastjson filling the public fields by
 * their JSONField names: error_code, status, timestamp and message at the top level, and the
 * nested data object as AccountInfo. The JSON keys come from those annotation names, so renaming a
 * Java field leaves the wire format unchanged.
 */
package com.bravovio.account.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiUsersAuthorizationResult {

    @JSONField(name = "error_code")
    public int errorCode;

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "data")
    public AccountInfo accountInfo;

    @JSONField(name = "timestamp")
    public int timestamp;

    @Override
    public String toString() {
        // Includes status, data, timestamp and message but not errorCode.
        return "ApiUsersAuthorizationResult{" +
                "status='" + status + '\'' +
                ", data=" + accountInfo +
                ", timestamp=" + timestamp +
                ", message='" + message + '\'' +
                '}';
    }

    @JSONField(name = "message")
    public String message;

    @JSONType
    public static class AccountInfo {

        @JSONField(name = "id")
        public int id;

        @JSONField(name = "nickname")
        public String nickname;

        @JSONField(name = "image_url")
        public String imageUrl;

        @JSONField(name = "access_token")
        public String accessToken;

        @Override
        public String toString() {
            return "AccountInfo{" +
                    "id=" + id +
                    ", nickname='" + nickname + '\'' +
                    ", image_url='" + imageUrl + '\'' +
                    ", access_token='" + accessToken + '\'' +
                    '}';
        }
    }

}
