package com.bravovio.emojikeyboard;

import com.book.fiction.R;

/**
 * Emoticon codes of the phrase tables (ReactionPhrases, ReplyPhrases): each code is the drawable
 * of its icon, which EmoticonSetLoader keeps as the icon uri.
 */
public final class EmoticonCodes {
    // reaction set
    public static final int confused = R.drawable.emoji_dont_understand;
    public static final int bawl = R.drawable.emoji_crying;
    public static final int happy = R.drawable.emoji_happy;
    public static final int angry = R.drawable.emoji_angry;
    public static final int smitten = R.drawable.emoji_anthomaniac;
    public static final int scared = R.drawable.emoji_fear;
    public static final int bored = R.drawable.emoji_bored;
    public static final int hi = R.drawable.emoji_hi;
    // reply set
    public static final int loveYou = R.drawable.emoji_lovey;
    public static final int kneel = R.drawable.emoji_kneel;
    public static final int kiss = R.drawable.emoji_memeda;
    public static final int thanks = R.drawable.emoji_thx;
    public static final int alright = R.drawable.emoji_good;
    public static final int cry = R.drawable.emoji_cry;
    public static final int interesting = R.drawable.emoji_interesting;
    public static final int ok = R.drawable.emoji_ok;

    private EmoticonCodes() {
    }
}
