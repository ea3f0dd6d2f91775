/*
 * Empty type with no fields or methods.
 */
package com.sysato.comic.apps.shortcut;

public class ShortcutTag {

}
