/*
 * Holds the message, status and serverTime strings of a record reply mapped by fastjson, with no
 * success check of its own.
 */
package com.bravovio.hamipass.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class RecordResult {
    @JSONField(name = "message")
    public String message;
    @JSONField(name = "status")
    public String status;
    @JSONField(name = "serverTime")
    public String serverTime;

    /**
     * Fields that were never set print as the text null.
     */
    @Override
    public String toString() {
        return "RecordResult" + "{message='" + message + '\'' + ", status='" + status + '\'' + "," +
                                      " serverTime='" + serverTime + '\'' + '}';
    }
}
