/*
 * Empty fastjson-annotated container for a push-message show response, declaring no fields.
 */
package com.sysato.comic.models.pushmessage;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class PushShowMessageResult {

    @JSONType
    public static class PushShowMessageData {

    }
}
