/*
 * Wraps a data object with a user id and several expiry-time strings that fastjson fills by key.
 * WebPayment reads only vipExpireTime, and a non-empty value selects the activity price for
 * products that need VIP.
 */
package com.sysato.tv.phonepaysdk.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiThirdPartyVip {
	@JSONField(name = "data")
	public ThirdPartyVip vip;

	@JSONType
	public static class ThirdPartyVip {
		@JSONField(name = "id")
		public int userId = 0;

		@JSONField(name = "vip_expire_time")
		public String vipExpireTime = "";

		@JSONField(name = "cibn_expire_time")
		public String cibnExpireTime = "";

		@JSONField(name = "cstv_expire_time")
		public String cstvExpireTime = "";

		@JSONField(name = "ugirls_expire_time")
		public String ugirlsExpireTime = "";
	}
}
