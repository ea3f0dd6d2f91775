/*
 * Maps a reply whose data key is an array of orders, each an id and a display name, both strings.
 * The class is marked with MemoryCache using its default arguments.
 */
package com.sysato.comic.models.channel;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache()
public class ChannelOrderResult extends RequestResult {

    @JSONField(name = "data")
    public Order[] orders;

    @JSONType
    public static class Order {
        @JSONField(name = "id")
        public String id;
        @JSONField(name = "name")
        public String name;
    }
}
