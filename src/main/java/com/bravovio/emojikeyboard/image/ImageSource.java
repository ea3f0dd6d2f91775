package com.bravovio.emojikeyboard.image;

import java.util.Locale;

/**
 * Where an image uri points, told by its scheme prefix ("http://", "file://", "assets://",
 * "drawable://" ...). An uri with none of these prefixes, such as a bare resource id, is UNKNOWN.
 */
public enum ImageSource {
    HTTP("http"), HTTPS("https"), FILE("file"), CONTENT("content"), ASSETS("assets"), DRAWABLE("drawable"), UNKNOWN("");

    private final String prefix;

    ImageSource(String scheme) {
        this.prefix = scheme + "://";
    }

    public static ImageSource fromUri(String uri) {
        if (uri != null) {
            for (ImageSource source : values()) {
                if (source != UNKNOWN && source.matches(uri)) {
                    return source;
                }
            }
        }
        return UNKNOWN;
    }

    private boolean matches(String uri) {
        return uri.toLowerCase(Locale.US).startsWith(prefix);
    }

    /**
     * The uri without this source's prefix, e.g. "file:///sdcard/a.png" gives "/sdcard/a.png".
     */
    public String stripScheme(String uri) {
        if (!matches(uri)) {
            throw new IllegalArgumentException(uri + " does not start with " + prefix);
        }
        return uri.substring(prefix.length());
    }
}
