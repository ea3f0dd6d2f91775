/*
 * Empty fastjson model marked for memory caching, with no fields of its own.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache
public class ApiBookContentResult {

    public ApiBookContentResult() {
    }
}
