package com.sysato.comic.models.trend;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

/**
 * Number of new trends since the last visit; SquareSearchBarView shows it as a badge.
 */
@JSONType
public class TidingCount extends RequestResult {
    @JSONField(name = "count")
    public long count;
}
