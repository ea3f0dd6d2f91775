package com.bravovio.web;

import android.os.Bundle;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Base of the JSON result models: the common status fields of the server's answers, plus the
 * flags and bundle of the load, which WebLoader fills in when it posts the result to an event bus.
 */
public class RequestResult {

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "message")
    public String message;

    @JSONField(name = "error_code")
    public int errorCode;

    @JSONField(name = "timestamp")
    public long timestamp;

    /**
     * The request flags of the load.
     */
    @JSONField(serialize = false, deserialize = false)
    public int code;

    /**
     * The bundle of the load, or null.
     */
    @JSONField(serialize = false, deserialize = false)
    public Bundle extras;

    public boolean isSuccess() {
        return "success".equals(status);
    }
}
