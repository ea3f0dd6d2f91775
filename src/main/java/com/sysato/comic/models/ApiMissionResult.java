/*
 * fastjson model with no fields, holding only an empty nested MissionResult type.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiMissionResult {

    @JSONType
    public static class MissionResult {
    }
}
