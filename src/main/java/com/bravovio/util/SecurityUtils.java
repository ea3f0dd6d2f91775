package com.bravovio.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encoding of values that travel as one string beside a timestamp (the "data" query with its "s"
 * time, a purchase receipt with its purchase time). The encoding is URL-safe Base64 of the UTF-8
 * text, without padding or line breaks; the time goes to the server next to the value and is not
 * mixed into it. cipher reverses encode.
 */
public class SecurityUtils {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    /**
     * Null gives null.
     */
    public static String encode(String text, long time) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    /**
     * The text that encode was given. Null for null or for text that is not this encoding.
     */
    public static String cipher(String encoded, long time) {
        if (encoded == null) {
            return null;
        }
        try {
            return new String(Base64.decode(encoded, FLAGS), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
