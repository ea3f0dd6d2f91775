/*
 * Adds no fields to RequestResult, and its nested PaymentItemStatus declares none either.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class PaymentItemStatusResult extends RequestResult {

    @JSONType
    public static class PaymentItemStatus {
    }
}
