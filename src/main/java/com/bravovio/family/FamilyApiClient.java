/*
 * Requests the related-apps list or the suggestions list from two endpoints under one host. Each
 * call adds the platform, the caller's package name and the tablet flag as query parameters, then
 * passes the request to WebLoader with the model class for the reply, the listener and the cookie.
 * FamilyActivity passes 0 for apps and 1 for suggestions and tells the replies apart by those same
 * values.
 */
package com.bravovio.family;

import com.bravovio.family.model.FamilyApps;
import com.bravovio.family.model.Suggestions;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.ResultListener;
import com.bravovio.web.WebLoader;

public class FamilyApiClient {
	/**
	 * Put into both endpoint URLs through String.format.
	 */
	private static String host = "apps.example";
	
	public static void loadApps(String pkgName, boolean isTablet, int cookie, ResultListener listener) {
		HttpRequest request = HttpRequest.create(String.format("https://game.center.%s/api/familyApps/apps", host))
				.addQuery("platform", "android")
				.addQuery("package_name", pkgName)
				.addQuery("is_pad", isTablet);
		WebLoader.loadWithFlags(request, FamilyApps.class, listener, cookie, null);
	}
	
	public static void loadSuggestions(String pkgName, boolean isTablet, int cookie, ResultListener listener) {
		HttpRequest request = HttpRequest.create(String.format("https://game.center.%s/api/familyApps/suggestions", host))
				.addQuery("platform", "android")
				.addQuery("package_name", pkgName)
				.addQuery("is_pad", isTablet);
		WebLoader.loadWithFlags(request, Suggestions.class, listener, cookie, null);
	}
}
