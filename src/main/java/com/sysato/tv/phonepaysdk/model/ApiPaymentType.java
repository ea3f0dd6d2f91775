/*
 * Declares no fields and carries only the JSONType and LocalCache annotations.
 */
package com.sysato.tv.phonepaysdk.model;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.LocalCache;

@JSONType
@LocalCache
public class ApiPaymentType {
}
