/*
 * Maps a JSON response holding a status string beside an integer data value.
 */
package com.sysato.tv.phonepaysdk.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiSearchPayment {
	@JSONField(name = "status")
	public String status;

	@JSONField(name = "data")
	public int result;
}
