package com.bravovio.util;

/**
 * Encodes the JSON text of a POST body. The body goes out as the JSON text itself (HttpRequest
 * sends it as UTF-8), so the server reads it back as plain JSON. Null gives an empty body.
 */
public class BodyEncoder {

    public static String encode(String json) {
        return json == null ? "" : json;
    }
}
