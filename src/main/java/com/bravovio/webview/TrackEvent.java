/*
 * Holds one tracked user action as a URL, an action string and a long timestamp, mapped by
 * fastjson to JSON keys of the same names.
 */
package com.bravovio.webview;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
class TrackEvent {

    /**
     * fastjson uses the no-argument constructor to create an instance and then fills it through
     * the setters.
     */
    public TrackEvent() {}

    public TrackEvent(String url, String action, long timestamp) {
        this.url = url;
        this.action = action;
        this.timestamp = timestamp;
    }

    /**
     * The explicit JSONField names pin the JSON keys, so renaming a Java field does not change the
     * serialized form.
     */
    @JSONField(name="url")
    private String url;

    @JSONField(name="action")
    private String action;

    @JSONField(name="timestamp")
    private long timestamp;

    public String getAction() {
        return action;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUrl(){
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
