/*
 * Static lookup from reply emoticon codes to their phrase text, filled in the static block when
 * the class is first used.
 */
package com.bravovio.emojikeyboard.phrases;

import com.bravovio.emojikeyboard.EmoticonCodes;

import java.util.HashMap;

public class ReplyPhrases {

    /**
     * get returns null for an unmapped code, so callers must handle a missing phrase.
     */
    public static HashMap<Integer, String> replyPhrases = new HashMap<>();

    static{
        replyPhrases.put(EmoticonCodes.loveYou, "愛你");
        replyPhrases.put(EmoticonCodes.kneel, "給跪");
        replyPhrases.put(EmoticonCodes.kiss, "麼麼噠");
        replyPhrases.put(EmoticonCodes.thanks, "謝謝");
        replyPhrases.put(EmoticonCodes.alright, "好的");
        replyPhrases.put(EmoticonCodes.cry, "哭");
        replyPhrases.put(EmoticonCodes.interesting, "因缺思廳");
        replyPhrases.put(EmoticonCodes.ok, "OK");

    }
}
