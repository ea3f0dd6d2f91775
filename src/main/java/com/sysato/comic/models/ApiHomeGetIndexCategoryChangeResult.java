/*
 * RequestResult subtype for a home category change response that adds no fields of its own.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class ApiHomeGetIndexCategoryChangeResult extends RequestResult {

    public ApiHomeGetIndexCategoryChangeResult() {
    }
}
