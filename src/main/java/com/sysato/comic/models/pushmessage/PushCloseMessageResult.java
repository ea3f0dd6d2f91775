/*
 * Empty fastjson-annotated containers for a push-message close response, with two nested classes
 * declaring no fields.
 */
package com.sysato.comic.models.pushmessage;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class PushCloseMessageResult {

    @JSONType
    public static class PushCloseMessageData {

    }

    @JSONType
    public static class PushCloseMessage {

    }
}
