/*
 * Holds a product list response that fastjson fills from JSON: a status string and a data array of
 * items with ids, names, coin and price amounts, currency, card flag and extra data.
 */
package com.sysato.tv.phonepaysdk.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiPaymentProducts {
	@JSONField(name = "status")
	public String status;

	/**
	 * WebPayment keeps this list only when status is "success" and the array is non-null and
	 * non-empty.
	 */
	@JSONField(name = "data")
	public ProductItem[] products;

	@JSONType
	public static class ProductItem {
		/**
		 * Fields with initializers keep them when the JSON lacks the key; activityQxcoin stays 0
		 * and needVip and productName stay null.
		 */
		@JSONField(name = "id")
		public int productId = 0;

		@JSONField(name = "name")
		public String displayName = "";

		@JSONField(name = "qxcoin")
		public int qxcoin = 0;

		@JSONField(name = "activity_qxcoin")
		public int activityQxcoin;

		@JSONField(name = "price")
		public String price = "";

		@JSONField(name = "currency")
		public String currency = "";

		@JSONField(name = "support_card")
		public String supportCard = "0";

		@JSONField(name = "activity_price")
		public String activityPrice = "";

		@JSONField(name = "need_vip")
		public String needVip;

		@JSONField(name = "product_name")
		public String productName;

		@JSONField(name = "extra_data")
		public String extraData = "";
	}
}
