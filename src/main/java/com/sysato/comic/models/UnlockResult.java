/*
 * Empty JSON-typed result for unlocking that declares no fields to bind.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class UnlockResult {
}
