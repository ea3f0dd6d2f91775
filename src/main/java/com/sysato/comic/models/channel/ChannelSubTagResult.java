/*
 * Declares a result type marked with MemoryCache that adds no fields to RequestResult; its nested
 * ChannelTabItem declares no fields.
 */
package com.sysato.comic.models.channel;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache()
public class ChannelSubTagResult extends RequestResult {

    @JSONType
    public static class ChannelTabItem {
    }
}
