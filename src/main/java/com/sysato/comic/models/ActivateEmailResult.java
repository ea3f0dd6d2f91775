/*
 * Result of an email activation post that adds an expire value, read from the JSON key expire, to
 * what PostResult holds.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ActivateEmailResult extends PostResult {
    @JSONField(name = "expire")
    public long expire;
}
