/*
 * Keeps the ad configuration and the registry of ad vendors, and chooses which vendor serves each
 * kind of ad view. Configurations are stored per key, with one default under a null key, and
 * vendor factories are added through registerVendor. A pick walks the item list for one view type,
 * filters items through isItemEligible (vendor availability, failed vendors, the decisionConfig
 * bits) and draws one at random weighted by item weight. A vendor key's position in vendorKeys is
 * its numeric index, which views and callbacks pass around. Show times are saved in preferences so
 * that isIntervalElapsed can enforce the configured minimum interval per view type.
 */
package com.bravovio.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.bravovio.ad.annotations.SupportPreCinema;
import com.bravovio.ad.modules.ApiSitesResult;
import com.bravovio.ad.modules.ApiSitesResult.TCApiSitesResultVendorConfigItem;
import com.bravovio.ad.vendors.AdQxun;
import com.bravovio.util.PrefsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * 广告管理器
 */
public class AdManager {
	/**
	 * A key's position in this array is its vendor index, used by indexOfVendorKey and
	 * vendorKeyAt. Each position must name the same vendor as the class at that position in
	 * vendorClassNames, because supportsPreCinema is built from that array but looked up with an
	 * index from this one.
	 */
	private static final String[] vendorKeys = new String[] { "1kxun", "admob", "adinmobi", "mmedia", "duomeng",
			"baidu", "mobisage", "gdtmob", "vpon", "pixelmedia", "pixelmedia-pre", "vdopia", "ad2iction", "adnovo",
			"waystorm", "adwo", "smaato", "mobvista", "youmi", "yahoo-pre", "alimama", "provider", "yahoo", "vungle",
			"brightroll", "adsense-video", "adcolony", "adcolony-pre", "facebook", "appcoach", "appcoach-pre", "advast",
			"adview", "starapp", "admob-reward", "oneway", "unity-ads", "appnext", "ima-pre", "youappi", "dangbei",
			"facebook-reward", "batmobi", "mozoo", "mozoo-reward", "applovin", "applovin-reward", "batmobi-reward",
			"adtiming", "admob-native-banner", "mobpower", "mobpower-reward", "fyber", "snmi", "adtiming-reward",
			"yomob", "salesfrontier-doubleclick", "salesfrontier-doubleclick-reward", "adtrue-admob",
			"adtrue-admob-reward", "dap", "uparpu", "uparpu-reward", "pollfish", "batmobi-tomato", "uparpuqianxun",
			"uparpuqianxun-reward", "uparpu-native-banner", "pollfish-universal", "adtiming-interactive",
			"solomath-offine", "adbert", "Smaato" };

	/**
	 * Holds one class per key above, in the same order (73 entries each). These names are only
	 * loaded reflectively to read the SupportPreCinema annotation; vendor instances come from
	 * registerVendor.
	 */
	private static final String[] vendorClassNames = new String[] { "com.bravovio.ad.vendors.AdQxun",
			"com.bravovio.ad.vendors.AdMob", "com.bravovio.ad.vendors.AdInMobi", "com.bravovio.ad.vendors.MMedia",
			"com.bravovio.ad.vendors.Domob", "com.bravovio.ad.vendors.AdBaidu",
			"com.bravovio.ad.vendors.AdMobiSage", "com.bravovio.ad.vendors.AdGdt", "com.bravovio.ad.vendors.Vpon",
			"com.bravovio.ad.vendors.AdPixel", "com.bravovio.ad.vendors.AdPixelPre",
			"com.bravovio.ad.vendors.Vdopia", "com.bravovio.ad.vendors.Ad2iction",
			"com.bravovio.ad.vendors.AdNovo", "com.bravovio.ad.vendors.AdWs", "com.bravovio.ad.vendors.AdWo",
			"com.bravovio.ad.vendors.Smaato", "com.bravovio.ad.vendors.AdMobVista",
			"com.bravovio.ad.vendors.AdYoumi", "com.bravovio.ad.vendors.AdYahooPre",
			"com.bravovio.ad.vendors.Alimama", "com.bravovio.ad.vendors.Provider",
			"com.bravovio.ad.vendors.Yahoo", "com.bravovio.ad.vendors.AdVungle",
			"com.bravovio.ad.vendors.AdBrightRoll", "com.bravovio.ad.vendors.AdSensePre",
			"com.bravovio.ad.vendors.AdColony", "com.bravovio.ad.vendors.AdColonyPre",
			"com.bravovio.ad.vendors.AdFacebook", "com.bravovio.ad.vendors.AdAppcoach",
			"com.bravovio.ad.vendors.AdAppcoachPre", "com.bravovio.ad.vendors.AdVast",
			"com.bravovio.ad.vendors.AdView", "com.bravovio.ad.vendors.AdStartApp",
			"com.bravovio.ad.vendors.AdMobReward", "com.bravovio.ad.vendors.OneWay",
			"com.bravovio.ad.vendors.UnityAd", "com.bravovio.ad.vendors.AdAppNext",
			"com.bravovio.ad.vendors.AdImaPre", "com.bravovio.ad.vendors.AdYouAppi",
			"com.bravovio.ad.vendors.AdDangBei", "com.bravovio.ad.vendors.AdFacebookReward",
			"com.bravovio.ad.vendors.Batmobi", "com.bravovio.ad.vendors.AdMozoo",
			"com.bravovio.ad.vendors.AdMozooReward", "com.bravovio.ad.vendors.AdAppLovin",
			"com.bravovio.ad.vendors.AdAppLovinReward", "com.bravovio.ad.vendors.BatmobiReward",
			"com.bravovio.ad.vendors.AdTiming", "com.bravovio.ad.vendors.AdMobNativeBanner",
			"com.bravovio.ad.vendors.AdMobPower", "com.bravovio.ad.vendors.AdMobPowerReward",
			"com.bravovio.ad.vendors.AdFyber", "com.bravovio.ad.vendors.AdSnmi",
			"com.bravovio.ad.vendors.AdTimingReward", "com.bravovio.ad.vendors.AdYomob",
			"com.bravovio.ad.vendors.AdMobDoubleClick", "com.bravovio.ad.vendors.AdMobRewardDoubleClick",
			"com.bravovio.ad.vendors.AdMobAdtrue", "com.bravovio.ad.vendors.AdMobRewardAdtrue",
			"com.bravovio.ad.vendors.AdDap", "com.bravovio.ad.vendors.AdUpArpu",
			"com.bravovio.ad.vendors.AdUpArpuReward", "com.bravovio.ad.vendors.AdPollFish",
			"com.bravovio.ad.vendors.Tomato", "com.bravovio.ad.vendors.AdUpArpu",
			"com.bravovio.ad.vendors.AdUpArpuReward", "com.bravovio.ad.vendors.AdUparpuNativeBanner",
			"com.bravovio.ad.vendors.AdPollFishUniversal", "com.bravovio.ad.vendors.AdTimingInteractive",
			"com.bravovio.ad.vendors.SoloMathOffline", "com.bravovio.ad.vendors.Adbert",
			"com.bravovio.ad.vendors.Smaato" };

	/**
	 * A vendor key with no entry here makes its items ineligible, unless isItemEligible exempts
	 * that key.
	 */
	private static HashMap<String, AdVendor> vendors = new HashMap<String, AdVendor>();
	/**
	 * Read by getResult(null) and by the methods that take no key argument.
	 */
	private static ApiSitesResult defaultSitesResult;
	/**
	 * Created on the first setSitesResult call with a non-null key, so it is null until then and
	 * getResult handles that.
	 */
	private static HashMap<String, ApiSitesResult> resultsByKey;
	/**
	 * Passed to vendors in isAvailable and onSelected; it is null until setContext is called.
	 */
	@SuppressLint("StaticFieldLeak")
	private static Context appContext;
	private static Random random;
	private static boolean isReady;
	/**
	 * One flag per class in vendorClassNames, indexed by vendor index.
	 */
	private static final boolean[] supportsPreCinema;

	static {
		int vendorCount = vendorClassNames.length;
		supportsPreCinema = new boolean[vendorCount];
		for (int i = 0; i < vendorCount; i++) {
			// A class that cannot be found counts as not pre-cinema instead of failing the static
			// initializer.
			Class<?> cls = loadClassOrNull(vendorClassNames[i]);
			supportsPreCinema[i] = (cls != null && cls.isAnnotationPresent(SupportPreCinema.class));
		}
		
		isReady = false;
	}

	/**
	 * Stores a config under key (null means the default), then on a new background thread calls
	 * onSelected for every vendor listed for interstitial (type 3) and mini-interstitial (type 7).
	 * A null result is stored as well but notifies no vendor. The thread reads appContext when it
	 * runs, so setContext should be called first.
	 */
	public static void setSitesResult(String key, final ApiSitesResult result) {
		if (key == null) {
			defaultSitesResult = result;
		} else {
			if (resultsByKey == null) {
				resultsByKey = new HashMap<String, ApiSitesResult>();
			}
			resultsByKey.put(key, result);
		}
		
		if (result == null || result.vendors == null) {
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				notifyVendors(3, result.vendors.interstitial);
				notifyVendors(7, result.vendors.miniInterstitial);
			}
		}).start();
	}

	public static void setContext(Context context) {
		AdManager.appContext = context;
	}

	/**
	 * Saves the current time in whole seconds under a per-type name, prefixed with adKey when one
	 * is given, so isIntervalElapsed reads back the same name. For example, adKey "home" with type
	 * 3 writes "homelast_interstitial_time". Types other than 1, 3, 4, 7 and 8 are ignored.
	 */
	public static void recordShowTime(Context context, String adKey, int adViewType) {
		String prefsKey = null;
		switch (adViewType) {
		case 1:
			prefsKey = "last_banner_time";
			break;
		case 3:
			prefsKey = "last_interstitial_time";
			break;
		case 4:
			prefsKey = "last_splash_time";
			break;
		case 7:
			prefsKey = "last_mini_interstitial_time";
			break;
		case 8:
			prefsKey = "last_transition_time";
			break;
		}

		if (prefsKey == null) {
			return;
		}

		if (adKey != null) {
			prefsKey = adKey + prefsKey;
		}
		PrefsUtil.putInt(context, prefsKey, (int) (System.currentTimeMillis() / 1000));
	}

	/**
	 * Returns true only when the configured interval has strictly passed since the recorded show.
	 * Example: last show at 1000 s, interval 60; at 1061 s, 61 > 60 gives true, and at 1060 s it
	 * gives false. No config, no intervals, an unlisted type or a negative interval all give
	 * false. When no show was recorded the default 0 is read, so any interval shorter than the
	 * current epoch seconds counts as elapsed.
	 */
	public static boolean isIntervalElapsed(Context context, String adKey, int adViewType) {
		ApiSitesResult result = getResult(adKey);
		if (result == null || result.intervals == null) {
			return false;
		}

		// The value -1 stays for unlisted types, which the negative check below rejects.
		int lastShownTime, duration = -1;
		String prefsKey = null;
		switch (adViewType) {
		case 1:
			prefsKey = "last_banner_time";
			duration = result.intervals.banner;
			break;
		case 3:
			prefsKey = "last_interstitial_time";
			duration = result.intervals.interstitial;
			break;
		case 4:
			prefsKey = "last_splash_time";
			duration = result.intervals.splash;
			break;
		case 7:
			prefsKey = "last_mini_interstitial_time";
			duration = result.intervals.miniInterstitial;
			break;
		case 8:
			prefsKey = "last_transition_time";
			duration = result.intervals.transition;
			break;
		}

		if (duration < 0) {
			return false;
		}

		if (adKey != null) {
			prefsKey = adKey + prefsKey;
		}
		lastShownTime = PrefsUtil.getInt(context, prefsKey, 0);
		return (int) (System.currentTimeMillis() / 1000) - lastShownTime > duration;
	}

	/**
	 * An out-of-range index gives a null key, which finds no entry. Any unregistered vendor falls
	 * back to the AdQxun factory.
	 */
	static AdVendor getVendorByIndex(int index) {
		String vendorKey = vendorKeyAt(index);
		AdVendor vendor = vendors.get(vendorKey);
		if (vendor == null) {
			vendor = AdQxun.getFactory();
		}
		
		return vendor;
	}

	/**
	 * A null item or an unregistered vendor key falls back to the AdQxun factory.
	 */
	static AdVendor getVendorByItem(TCApiSitesResultVendorConfigItem item) {
		AdVendor vendor = null;
		if (item != null) {
			vendor = vendors.get(item.vendor);
		}
		if (vendor == null) {
			vendor = AdQxun.getFactory();
		}

		return vendor;
	}

	public static ApiSitesResult getResult(String key) {
		if (key == null) {
			return defaultSitesResult;
		}

		if (resultsByKey == null) {
			return null;
		}
		return resultsByKey.get(key);
	}

	/**
	 * Returns the stored preference, or 700 when none is set.
	 */
	public static int getCinemaPriorBitrate() {
		return PrefsUtil.getInt("qx_cinema_prior_bitrate", 700);
	}

	/**
	 * Uses the default config and decisionConfig 0, so only availability and the failed list
	 * filter items.
	 */
	static TCApiSitesResultVendorConfigItem pickVendorItem(int adViewType,
			List<String> failedVendors) {
		return pickItemFromResult(defaultSitesResult, adViewType, failedVendors, 0);
	}

	/**
	 * Draws r from [0, sum) and walks the eligible items in order, subtracting weights until one
	 * weight exceeds the remainder. Example: eligible weights 3, 5, 2 give sum 10; with r = 4 the
	 * first item is skipped (r becomes 1) and the second wins because 5 > 1. Eligibility is
	 * evaluated again in the loop, so it must agree with sumWeights for the walk to land on an
	 * item. A zero sum returns null.
	 */
	private static TCApiSitesResultVendorConfigItem weightedPick(int adViewType,
			TCApiSitesResultVendorConfigItem[] items, List<String> failedVendors,
			int decisionConfig) {
		int sum = sumWeights(adViewType, items, failedVendors, decisionConfig), r;
		if (sum > 0) {
			if (random == null) {
				random = new Random();
			}
			r = random.nextInt(sum);
			for (TCApiSitesResultVendorConfigItem item : items) {
				if (isItemEligible(adViewType, failedVendors, decisionConfig, item)) {
					if (item.weight > r) {
						return item;
					} else {
						r -= item.weight;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Type 1 reads banner, 3 interstitial, 4 splash, 5 native, 7 mini-interstitial and 8
	 * transition; any other type gives null.
	 */
	private static TCApiSitesResultVendorConfigItem pickItemFromResult(ApiSitesResult result, int adViewType,
			List<String> failedVendors, int decisionConfig) {
		if (result == null || result.vendors == null) {
			return null;
		}

		if (adViewType == 1) {
			return weightedPick(adViewType, result.vendors.banner, failedVendors, decisionConfig);
		}

		if (adViewType == 3) {
			return weightedPick(adViewType, result.vendors.interstitial, failedVendors, decisionConfig);
		}

		if (adViewType == 4) {
			return weightedPick(adViewType, result.vendors.splash, failedVendors, decisionConfig);
		}

		if (adViewType == 5) {
			return weightedPick(adViewType, result.vendors.nativeItems, failedVendors, decisionConfig);
		}

		if (adViewType == 7) {
			return weightedPick(adViewType, result.vendors.miniInterstitial, failedVendors, decisionConfig);
		}

		if (adViewType == 8) {
			return weightedPick(adViewType, result.vendors.transition, failedVendors, decisionConfig);
		}

		return null;
	}

	static TCApiSitesResultVendorConfigItem pickItemForKey(String key, int adViewType,
			List<String> failedVendors) {
		ApiSitesResult result = getResult(key);
		return pickItemFromResult(result, adViewType, failedVendors, 0);
	}

	/**
	 * decisionConfig carries the pre-cinema and orientation bits that isItemEligible applies.
	 */
	static TCApiSitesResultVendorConfigItem pickItemForKeyWithFlags(
			String key, int adViewType, List<String> failedVendors,
			int decisionConfig) {
		ApiSitesResult result = getResult(key);
		return pickItemFromResult(result, adViewType, failedVendors, decisionConfig);
	}

	static int indexOfItem(TCApiSitesResultVendorConfigItem item) {
		if (item != null) {
			return indexOfVendorKey(item.vendor);
		}

		return -1;
	}

	/**
	 * Compares exactly and case-sensitively and returns the first match, so "smaato" and "Smaato"
	 * have different indexes. A null or empty key gives -1.
	 */
	public static int indexOfVendorKey(String vendor) {
		if (!TextUtils.isEmpty(vendor)) {
			for (int i = 0, t = vendorKeys.length; i < t; i++) {
				if (vendorKeys[i].equals(vendor)) {
					return i;
				}
			}
		}

		return -1;
	}

	private static Class<?> loadClassOrNull(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Finds an item by vendor index instead of by weight, ignoring availability and the failed
	 * list.
	 */
	static TCApiSitesResultVendorConfigItem findItem(int adViewType, int index) {
		return findItemInResult(defaultSitesResult, adViewType, index);
	}

	private static TCApiSitesResultVendorConfigItem findItemInResult(ApiSitesResult result, int adViewType,
			int index) {
		if (index < 0 || result == null || result.vendors == null) {
			return null;
		}

		TCApiSitesResultVendorConfigItem[] source = null;
		if (adViewType == 1) {
			source = result.vendors.banner;
		} else if (adViewType == 3) {
			source = result.vendors.interstitial;
		} else if (adViewType == 4) {
			source = result.vendors.splash;
		} else if (adViewType == 5) {
			source = result.vendors.nativeItems;
		} else if (adViewType == 7) {
			source = result.vendors.miniInterstitial;
		} else if (adViewType == 8) {
			source = result.vendors.transition;
		}

		return findItemByIndex(source, index);
	}

	static TCApiSitesResultVendorConfigItem findItemForKeyById(String key, int adViewType, int index) {
		ApiSitesResult result = getResult(key);
		return findItemInResult(result, adViewType, index);
	}

	/**
	 * Returns the first item whose vendor key maps to index. Items with unknown keys map to -1 and
	 * never match, because callers reject negative indexes earlier.
	 */
	private static TCApiSitesResultVendorConfigItem findItemByIndex(TCApiSitesResultVendorConfigItem[] source,
			int index) {
		if (source != null) {
			for (TCApiSitesResultVendorConfigItem item : source) {
				if (indexOfItem(item) == index) {
					return item;
				}
			}
		}

		return null;
	}

	public static String vendorKeyAt(int index) {
		if (index < 0 || index >= vendorKeys.length) {
			return null;
		}

		return vendorKeys[index];
	}

	/**
	 * Sums the weights of the eligible items only, which gives weightedPick its range.
	 */
	private static int sumWeights(int adViewType,
			TCApiSitesResultVendorConfigItem[] source, List<String> failedVendors, int decisionConfig) {
		if (source == null || source.length <= 0) {
			return 0;
		}

		int sum = 0;
		for (TCApiSitesResultVendorConfigItem item : source) {
			if (isItemEligible(adViewType, failedVendors, decisionConfig, item)) {
				sum += item.weight;
			}
		}

		return sum;
	}

	/**
	 * Calls onSelected for each listed item, passing the fallback factory for vendors that are not
	 * registered.
	 */
	private static void notifyVendors(int adViewType, TCApiSitesResultVendorConfigItem[] source) {
		if (source == null) {
			return;
		}

		AdVendor vendor;
		for (TCApiSitesResultVendorConfigItem item : source) {
			vendor = getVendorByItem(item);
			if (vendor != null) {
				vendor.onSelected(appContext, adViewType, item.key);
			}
		}
	}

	public static boolean isReady() {
		return isReady;
	}

	/**
	 * Skips null entries, and a null list contains nothing.
	 */
	private static boolean containsString(List<String> source, String value) {
		if (source != null) {
			for (String item : source) {
				if (item != null && item.equals(value)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Counts an item as pre-cinema when its key ends in "-vast-pre" or "-ima-pre", or when the
	 * class at its vendor index carries SupportPreCinema.
	 */
	private static boolean isPreCinemaItem(TCApiSitesResultVendorConfigItem item) {
		if (item.vendor.endsWith("-vast-pre")) {
			return true;
		}

		if (item.vendor.endsWith("-ima-pre")) {
			return true;
		}

		int index = indexOfVendorKey(item.vendor);
		if (index >= 0 && supportsPreCinema[index]) {
			return true;
		}
		
		return false;
	}

	/**
	 * Applies the filters in order. The first vendor key and the vast-pre, ima-pre and doubleclick
	 * suffixes skip the registry check; every other key needs a registered vendor that reports
	 * itself available. Any failed vendor is then dropped, followed by the pre-cinema and
	 * orientation bits. Example: 0x12 keeps only pre-cinema items that support portrait.
	 */
	private static boolean isItemEligible(int adViewType, List<String> failedVendors, int decisionConfig,
			TCApiSitesResultVendorConfigItem item) {
		if (item == null) {
			return false;
		}

		if (!vendorKeys[0].equals(item.vendor) && !item.vendor.endsWith("-vast-pre") && !item.vendor.endsWith("-ima-pre") && !item.vendor.endsWith("-doubleclick") && !item.vendor.endsWith("-doubleclick-reward")) {
			AdVendor vendor = vendors.get(item.vendor);
			if (vendor == null || !vendor.isAvailable(appContext, adViewType, item.key)) {
				return false;
			}
		}

		if (containsString(failedVendors, item.vendor)) {
			return false;
		}

		// bits 0x30: 0x10 keeps only pre-cinema vendors, 0x20 excludes them
		if ((decisionConfig & 0x30) == 0x10) {
			if (!isPreCinemaItem(item)) {
				return false;
			}
		} else if ((decisionConfig & 0x30) == 0x20) {
			if (isPreCinemaItem(item)) {
				return false;
			}
		}

		// bits 0x3: 1 requires landscape support, 2 requires portrait support
		if ((decisionConfig & 3) == 1) {
			if (!item.isLandscapeSupport) {
				return false;
			}
		} else if ((decisionConfig & 3) == 2) {
			if (!item.isPortraitSupport) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Null arguments are ignored, and registering an existing key replaces its vendor.
	 */
	public static void registerVendor(String vendorKey, AdVendor vendor) {
		if (vendorKey == null || vendor == null) {
			return;
		}

		vendors.put(vendorKey, vendor);
	}
}
