package com.sysato.comic.page.tag;

public class PageTags {

    private static final int PREFIX_LENGTH = "page_".length();

    public static String forClass(Class clazz){
        return toTag(clazz.getSimpleName());
    }

    // Prefixes "page_" and shortens long names so the tag stays within 23 characters.
    public static String toTag(String tag){
        // Names longer than 18 characters are cut to 17, so a 27-character simple name gives a
        // 22-character tag.
        if (tag.length() > 23 - PREFIX_LENGTH) {
            return "page_" + tag.substring(0, 23 - PREFIX_LENGTH - 1);
        }
        return "page_" + tag;
    }


    // No-op.
    public static void log(String format, Object... args){
    }
}
