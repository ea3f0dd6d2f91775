/*
 * Holds a bind-user JSON reply mapped by fastjson: a status, an int timestamp, a message and an
 * error code, plus a success check.
 */
package com.bravovio.hamipass.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class BindUserResult {
    @JSONField(name = "status")
    public String status;
    @JSONField(name = "timestamp")
    public int    timestamp;
    @JSONField(name = "message")
    public String message;
    @JSONField(name = "error_code")
    public int    errorCode;

    /**
     * Matches case-sensitively, so "SUCCESS" returns false, and a null status also returns false.
     */
    public boolean isSuccess() {
        return "success".equals(status);
    }

    @Override
    public String toString() {
        return "BindUserResult" + "{status='" + status + '\'' + ", timestamp=" + timestamp + ", message='" +
                                    message + '\'' + ", errorCode=" + errorCode + '}';
    }
}
