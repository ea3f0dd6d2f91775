/*
 * Mutable event that HomePosterListsBinder fills with a typeId and a color and posts on EventBus.
 */
package com.sysato.comic.apps.shortcut;

public class ShortcutTarget {
    public int typeId;

    public int position ;
}
