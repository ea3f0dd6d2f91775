package com.bravovio.emojikeyboard.loader.emoticon;

import com.bravovio.emojikeyboard.data.bean.EmojiModel;
import com.bravovio.emojikeyboard.data.bean.EmoticonSetEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds emoticon sets from a code-to-phrase table. Each emoticon's icon is its code (a drawable
 * resource id, which ImageLoader loads from a numeric string) and its text is the phrase in
 * brackets, the form EmoticonSpanWatcher finds in typed text and turns back into the icon.
 */
public class EmoticonSetLoader {

    /**
     * Bracketed phrase to icon uri, for every set built so far.
     */
    public static final Map<String, String> emoticonUrls = new HashMap<>();

    /**
     * Returns null for a missing or empty table, so callers can leave that set out.
     */
    public static EmoticonSetEntity buildEmoticonSet(String name, Map<Integer, String> phrases) {
        if (phrases == null || phrases.isEmpty()) {
            return null;
        }
        EmoticonSetEntity set = new EmoticonSetEntity();
        set.name = name;
        for (Map.Entry<Integer, String> entry : phrases.entrySet()) {
            EmojiModel emoji = new EmojiModel();
            emoji.iconUri = String.valueOf(entry.getKey());
            emoji.content = "[" + entry.getValue() + "]";
            set.emojiModels.add(emoji);
            emoticonUrls.put(emoji.content, emoji.iconUri);
        }
        set.setIconUri = set.emojiModels.get(0).iconUri;
        return set;
    }
}
