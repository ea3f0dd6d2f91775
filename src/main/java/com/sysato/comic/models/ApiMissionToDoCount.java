/*
 * Reads the JSON data value directly as an int to-do count, which stays 0 when the key is absent.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiMissionToDoCount {

    @JSONField(name = "data")
    public int todoCount;
}
