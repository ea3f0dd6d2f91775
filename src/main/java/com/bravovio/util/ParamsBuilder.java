package com.bravovio.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects request parameters into one JSON object; build() gives its text. Values put after
 * build() are not in the text already built.
 */
public class ParamsBuilder {

    private final JSONObject params = new JSONObject();

    public static ParamsBuilder create() {
        return new ParamsBuilder();
    }

    public ParamsBuilder putString(String name, String value) {
        return put(name, value);
    }

    public ParamsBuilder putInt(String name, int value) {
        return put(name, value);
    }

    public ParamsBuilder putLong(String name, long value) {
        return put(name, value);
    }

    public ParamsBuilder putJson(String name, JSONObject value) {
        return put(name, value);
    }

    private ParamsBuilder put(String name, Object value) {
        try {
            params.put(name, value);
        } catch (JSONException ignored) {
            // only a null name or a non-finite number is refused; the parameter is left out
        }
        return this;
    }

    public String build() {
        return params.toString();
    }

    /** The parameters as a JSON object, for a caller that nests them. */
    public JSONObject buildJson() {
        return params;
    }
}
