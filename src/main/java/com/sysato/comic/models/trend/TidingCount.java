package com.sysato.comic.models.trend;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

/**
 * Declares no fields, so only the state RequestResult itself carries is available.
 */
@JSONType
public class TidingCount extends RequestResult {

}
