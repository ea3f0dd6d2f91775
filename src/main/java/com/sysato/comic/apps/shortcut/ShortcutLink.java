/*
 * Holds a single public link string and has no behaviour.
 */
package com.sysato.comic.apps.shortcut;

public class ShortcutLink {
    public String link ;
}
