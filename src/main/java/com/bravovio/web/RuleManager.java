/*
 * Keeps two pieces of static state: an ordered list of rule keys and an in-memory map from each
 * key to its regex replacement pairs. The list is stored in preferences under pref_rule_prior as a
 * comma-separated string and loaded lazily on first use. promote and addRules rewrite the stored
 * string after they change the list. Every read or change of the list happens while holding its
 * lock.
 */
package com.bravovio.web;

import android.text.TextUtils;

import com.bravovio.util.PrefsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.PatternSyntaxException;

/**
 * @ClassName RuleManager
 */
public class RuleManager {

    final private static ArrayList<String> priorityList = new ArrayList<>();
    final private static HashMap<String, String[]> replaceRules = new HashMap<>();

    /**
     * Returns a copy of the list as an array, or null when nothing is stored. While the list is
     * empty, each call tries a fresh load from preferences.
     */
    public static String[] getPriorityList() {
        synchronized (priorityList) {
            if (priorityList.isEmpty())
                loadPriorityList();

            int count = priorityList.size();
            if (count <= 0)
                return null;

            String[] result = new String[count];

            return priorityList.toArray(result);
        }
    }

    /**
     * Also returns true for a null list or an empty item, so addRules never appends a null or
     * empty key.
     */
    private static boolean containsItem(ArrayList<String> list, String item) {
        if (list == null || TextUtils.isEmpty(item))
            return true;

        int count = list.size();
        for (int i = 0; i < count; i++) {
            if (item.equals(list.get(i)))
                return true;
        }

        return false;
    }

    /**
     * Splits on commas with no trimming, so "a, b" yields "a" and " b". An empty or absent
     * preference leaves the list empty.
     */
    private static void loadPriorityList() {
        String data = PrefsUtil.getString("pref_rule_prior", null);
        if (TextUtils.isEmpty(data))
            return;

        String[] array = data.split(",");

        Collections.addAll(priorityList, array);
    }

    /**
     * The rules for a key are stored as [regex0, replacement0, regex1, replacement1, ...], and an
     * odd trailing entry is ignored. The loop stops after the first rule that changes the text:
     * with pairs ("x","y") then ("y","z"), the input "x" becomes "y", not "z". A pattern that
     * fails to compile is skipped, and an unknown key returns the input unchanged.
     */
    public static String applyReplaceRules(String key, String input) {
        String[] rules = replaceRules.get(key);
        if (rules == null)
            return input;

        String result;
        String regex;
        String replacement;
        int pairCount = rules.length / 2;

        result = input;
        for (int i = 0; i < pairCount; i++) {
            try {
                regex = rules[i * 2];
                replacement = rules[i * 2 + 1];

                result = result.replaceAll(regex, replacement);
                if (!input.equals(result))
                    break;
            } catch (PatternSyntaxException psex) {
                // ignored
            }
        }

        return result;
    }

    private static void savePriorityList() {
        int count = priorityList.size();
        if (count <= 1)
            return;
        StringBuilder builder = new StringBuilder();
        builder.append(priorityList.get(0));
        for (int i = 1; i < count; i++) {
            builder.append(",").append(priorityList.get(i));
        }

        PrefsUtil.putString("pref_rule_prior", builder.toString());
    }

    /**
     * Moves key to the front, or inserts it there if absent, then saves; nothing changes when it
     * is already first. index starts at count, so a key that is not found reaches the insert
     * without any removal. For example, promoting "c" in [a,b,c] gives [c,a,b].
     */
    public static void promote(String key) {
        if (TextUtils.isEmpty(key))
            return;

        synchronized (priorityList) {
            if (priorityList.isEmpty())
                loadPriorityList();

            int count = priorityList.size();
            int index = count;
            for (int i = 0; i < count; i++) {
                if (key.equals(priorityList.get(i))) {
                    index = i;
                    break;
                }
            }
            if (index == 0)
                return;

            if (index > 0 && index < count)
                priorityList.remove(index);

            priorityList.add(0, key);
            savePriorityList();
        }
    }

    /**
     * Pairs keys[i] with rules[i] up to the shorter of the two arrays, and a later call with the
     * same key replaces its rules. Every key in keys, even one beyond the length of rules, is
     * appended to the priority list if new, keeping the existing order.
     */
    public static void addRules(String[] keys, String[][] rules) {
        if (keys == null || keys.length <= 0 || rules == null || rules.length <= 0)
            return;

        int count = Math.min(keys.length, rules.length);

        for (int i = 0; i < count; i++) {
            replaceRules.put(keys[i], rules[i]);
        }

        synchronized (priorityList) {
            if (priorityList.isEmpty())
                loadPriorityList();

            for (String key : keys) {
                if (!containsItem(priorityList, key))
                    priorityList.add(key);
            }

            savePriorityList();
        }
    }
}
