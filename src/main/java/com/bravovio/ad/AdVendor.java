/*
 * Base for one ad source: AdManager asks isAvailable while filtering items, calls onSelected when
 * a config lists the vendor, and createView builds its view.
 */
package com.bravovio.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

public abstract class AdVendor {
	public boolean isAvailable(Context context, int adViewType, String key) {
		return true;
	}

	public void onSelected(Context context, int adViewType, String key) {

	}

	public abstract BaseAdView2 createView(int adViewType, String key, Bundle args,
			Activity activity, ViewGroup container, AdListener2 listener);
}
