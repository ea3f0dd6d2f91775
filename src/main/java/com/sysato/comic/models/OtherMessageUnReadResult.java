/*
 * Here data is a bare integer, the unread count, not an object, and a missing value leaves 0.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class OtherMessageUnReadResult extends RequestResult {
    @JSONField(name = "data")
    public int unreadCount;
}
