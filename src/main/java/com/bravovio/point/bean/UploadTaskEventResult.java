/*
 * Holds a status string and a nested data object with a message and a show_toast flag, each bound
 * by fastjson from the JSON key named in its JSONField.
 */
package com.bravovio.point.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class UploadTaskEventResult {

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "data")
    public UploadTaskEventData data;


    @JSONType
    public static class UploadTaskEventData {

        @JSONField(name = "message")
        public String message;

        @JSONField(name = "show_toast")
        public boolean showToast;
    }
}
