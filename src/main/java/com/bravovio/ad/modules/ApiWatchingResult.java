/*
 * Fastjson-annotated type with no fields, whose nested DataBean is empty too.
 */
package com.bravovio.ad.modules;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiWatchingResult {
    @JSONType
    public static class DataBean {
    }
}
