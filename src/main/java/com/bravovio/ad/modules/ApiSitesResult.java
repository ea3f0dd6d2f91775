/*
 * Holds ad site configuration: interval ints and vendor item lists for the banner, interstitial,
 * splash, mini_interstitial, native and transition keys. Fastjson can fill it through the
 * annotations and the no-argument constructor, or the String constructor can parse it with
 * org.json. toJson writes the same key layout that constructor reads. Parsing is lenient:
 * malformed input or a missing section leaves fields null, and missing values take the org.json
 * opt defaults.
 */
package com.bravovio.ad.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@JSONType
public class ApiSitesResult {
    @JSONField(name = "intervals")
    public TCApiSitesResultIntervalConfig intervals;
    @JSONField(name = "vendors")
    public TCApiSitesResultVendorConfig vendors;

    /**
     * No-argument constructor for fastjson, which then sets fields by their annotated names.
     */
    public ApiSitesResult() {
    }

    /**
     * Returns null when name is absent or not an array, so that vendor list stays null. Entries
     * that are not objects become null slots in the returned array. Missing strings become "", and
     * missing numbers and booleans become 0 and false.
     */
    private static TCApiSitesResultVendorConfigItem[] parseVendorItems(JSONObject json, String name) {
        final JSONArray array = json.optJSONArray(name);
        if (array == null) {
            return null;
        }

        final int size = array.length();
        final TCApiSitesResultVendorConfigItem[] vendorConfigItems = new TCApiSitesResultVendorConfigItem[size];
        JSONObject jsonObject;
        for (int i = 0; i < size; i++) {
            jsonObject = array.optJSONObject(i);
            if (jsonObject != null) {
                vendorConfigItems[i] = new TCApiSitesResultVendorConfigItem();
                vendorConfigItems[i].key = jsonObject.optString("key");
                vendorConfigItems[i].vendor = jsonObject.optString("vendor");
                vendorConfigItems[i].weight = jsonObject.optInt("weight");
                vendorConfigItems[i].isLandscapeSupport = jsonObject.optBoolean("is_landscape_support");
                vendorConfigItems[i].isPortraitSupport = jsonObject.optBoolean("is_portrait_support");
                vendorConfigItems[i].timeout = jsonObject.optInt("timeout");
            }
        }

        return vendorConfigItems;
    }

    /**
     * These put helpers swallow org.json's checked JSONException so toJson can chain its writes
     * without try blocks. A put that fails just leaves that key out.
     */
    private static void putInt(JSONObject json, String key, int value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /**
     * A null value leaves the key unset, because org.json's put removes the mapping for a null
     * value.
     */
    private static void putString(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    private static void putObject(JSONObject json, String key, JSONObject value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    private static void putBoolean(JSONObject json, String key, boolean value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Writes each item, in array order, as an object with the same six keys parseVendorItems
     * reads, then stores the array under key.
     */
    private static void putVendorItems(JSONObject json, String key, TCApiSitesResultVendorConfigItem[] vendorConfigItems) {
        final JSONArray array = new JSONArray();
        for (TCApiSitesResultVendorConfigItem item : vendorConfigItems) {
            final JSONObject jsonObject = new JSONObject();
            putString(jsonObject, "key", item.key);
            putString(jsonObject, "vendor", item.vendor);
            putInt(jsonObject, "weight", item.weight);
            putBoolean(jsonObject, "is_landscape_support", item.isLandscapeSupport);
            putBoolean(jsonObject, "is_portrait_support", item.isPortraitSupport);
            putInt(jsonObject, "timeout", item.timeout);
            array.put(jsonObject);
        }

        try {
            json.put(key, array);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Each section is written only when it is non-null, and inside vendors each list only when it
     * is non-null, so an object with nothing set gives {}. The native list comes from nativeItems
     * because native is a Java keyword and cannot be a field name.
     */
    public String toJson() {
        final JSONObject json = new JSONObject();
        if (this.intervals != null) {
            final JSONObject intervalsJson = new JSONObject();
            putInt(intervalsJson, "banner", this.intervals.banner);
            putInt(intervalsJson, "interstitial", this.intervals.interstitial);
            putInt(intervalsJson, "splash", this.intervals.splash);
            putInt(intervalsJson, "mini_interstitial", this.intervals.miniInterstitial);
            putInt(intervalsJson, "transition", this.intervals.transition);
            putObject(json, "intervals", intervalsJson);
        }

        if (this.vendors != null) {
            final JSONObject vendorsJson = new JSONObject();
            if (this.vendors.banner != null) {
                putVendorItems(vendorsJson, "banner", this.vendors.banner);
            }
            if (this.vendors.interstitial != null) {
                putVendorItems(vendorsJson, "interstitial", this.vendors.interstitial);
            }
            if (this.vendors.splash != null) {
                putVendorItems(vendorsJson, "splash", this.vendors.splash);
            }
            if (this.vendors.miniInterstitial != null) {
                putVendorItems(vendorsJson, "mini_interstitial", this.vendors.miniInterstitial);
            }
            if (this.vendors.nativeItems != null) {
                putVendorItems(vendorsJson, "native", this.vendors.nativeItems);
            }
            if (this.vendors.transition != null) {
                putVendorItems(vendorsJson, "transition", this.vendors.transition);
            }
            putObject(json, "vendors", vendorsJson);
        }

        return json.toString();
    }

    /**
     * Parses the layout toJson writes. Malformed JSON leaves root null, so both sections stay
     * null, and missing interval numbers read as 0.
     */
    public ApiSitesResult(String json) {
        JSONObject root = null;
        try {
            root = new JSONObject(json);
        } catch (JSONException ignored) {
        }

        if (root != null) {
            JSONObject jsonObject = root.optJSONObject("intervals");
            if (jsonObject != null) {
                this.intervals = new TCApiSitesResultIntervalConfig();
                this.intervals.banner = jsonObject.optInt("banner");
                this.intervals.interstitial = jsonObject.optInt("interstitial");
                this.intervals.splash = jsonObject.optInt("splash");
                this.intervals.miniInterstitial = jsonObject.optInt("mini_interstitial");
                this.intervals.transition = jsonObject.optInt("transition");
            }

            jsonObject = root.optJSONObject("vendors");
            if (jsonObject != null) {
                this.vendors = new TCApiSitesResultVendorConfig();
                this.vendors.banner = parseVendorItems(jsonObject, "banner");
                this.vendors.interstitial = parseVendorItems(jsonObject, "interstitial");
                this.vendors.splash = parseVendorItems(jsonObject, "splash");
                this.vendors.miniInterstitial = parseVendorItems(jsonObject, "mini_interstitial");
                this.vendors.nativeItems = parseVendorItems(jsonObject, "native");
                this.vendors.transition = parseVendorItems(jsonObject, "transition");
            }
        }
    }

    /**
     * Plain ints keyed like the vendor lists. The String constructor path gives 0 for any missing
     * key.
     */
    @JSONType
    public static class TCApiSitesResultIntervalConfig {
        @JSONField(name = "banner")
        public int banner;
        @JSONField(name = "interstitial")
        public int interstitial;
        @JSONField(name = "splash")
        public int splash;
        @JSONField(name = "mini_interstitial")
        public int miniInterstitial;
        @JSONField(name = "transition")
        public int transition;
    }

    /**
     * One vendor entry. parseVendorItems and putVendorItems use exactly these six JSON keys, which
     * match the fastjson names.
     */
    @JSONType
    public static class TCApiSitesResultVendorConfigItem {
        @JSONField(name = "key")
        public String key;
        @JSONField(name = "vendor")
        public String vendor;
        @JSONField(name = "weight")
        public int weight;
        @JSONField(name = "is_landscape_support")
        public boolean isLandscapeSupport;
        @JSONField(name = "is_portrait_support")
        public boolean isPortraitSupport;
        @JSONField(name = "timeout")
        public int timeout;
    }

    /**
     * Each list is null when its key is absent, and nativeItems binds to the JSON key native.
     */
    @JSONType
    public static class TCApiSitesResultVendorConfig {
        @JSONField(name = "banner")
        public TCApiSitesResultVendorConfigItem[] banner;
        @JSONField(name = "interstitial")
        public TCApiSitesResultVendorConfigItem[] interstitial;
        @JSONField(name = "splash")
        public TCApiSitesResultVendorConfigItem[] splash;
        @JSONField(name = "mini_interstitial")
        public TCApiSitesResultVendorConfigItem[] miniInterstitial;
        @JSONField(name = "native")
        public TCApiSitesResultVendorConfigItem[] nativeItems;
        @JSONField(name = "transition")
        public TCApiSitesResultVendorConfigItem[] transition;
    }
}
