/*
 * Static lookup from reaction emoticon codes to their phrase text, filled once when the class
 * loads.
 */
package com.bravovio.emojikeyboard.phrases;

import com.bravovio.emojikeyboard.EmoticonCodes;

import java.util.HashMap;

public class ReactionPhrases {

    /**
     * Public and mutable. Keys are emoticon codes, so if two puts use the same code, only the last
     * phrase is kept.
     */
    public static HashMap<Integer, String> reactionPhrases = new HashMap<>();

    static{
        reactionPhrases.put(EmoticonCodes.confused, "不懂");
        reactionPhrases.put(EmoticonCodes.bawl, "大哭");
        reactionPhrases.put(EmoticonCodes.happy, "開心");
        reactionPhrases.put(EmoticonCodes.angry, "生氣2");
        reactionPhrases.put(EmoticonCodes.smitten, "花癡");
        reactionPhrases.put(EmoticonCodes.scared, "驚恐2");
        reactionPhrases.put(EmoticonCodes.bored, "無聊");
        reactionPhrases.put(EmoticonCodes.hi, "HI");


    }

}
