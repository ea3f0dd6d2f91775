package com.bravovio.util;

public class NumberUtils {

    /**
     * def when text is null, empty or not a decimal int.
     */
    public static int parseInt(String text, int def) {
        if (text == null) {
            return def;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
