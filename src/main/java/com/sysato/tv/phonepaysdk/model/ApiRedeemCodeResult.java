/*
 * Adds no fields to RequestResult and only marks the subclass with JSONType.
 */
package com.sysato.tv.phonepaysdk.model;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class ApiRedeemCodeResult extends RequestResult {
}
