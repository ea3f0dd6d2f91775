/*
 * MessageResult and its MessageItem declare no fields, so parsing fills nothing.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class MessageResult {

    @JSONType
    public static class MessageItem {
    }
}
