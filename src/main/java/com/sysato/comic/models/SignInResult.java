/*
 * Empty JSON-typed result for sign-in that declares no fields to bind.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class SignInResult {
}
