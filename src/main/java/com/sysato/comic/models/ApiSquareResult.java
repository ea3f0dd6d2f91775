package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.MemoryCache;

/**
 * Declares no fields of its own; only the nested item type is defined.
 */
@JSONType
@MemoryCache
public class ApiSquareResult {

    @JSONType
    public static class ApiSquareItem {

    }
}
