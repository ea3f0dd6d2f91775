package com.anythink.core.b;

/**
 * Stand-in for the AnyThink SDK's ad error (AdError; see c): a() the code, b() the description,
 * c() and d() the ad network's own code and message.
 */
public class e {
    /** No ad to give. */
    public static final String NO_FILL = "4001";

    private final String code;
    private final String desc;

    public e(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String a() {
        return code;
    }

    public String b() {
        return desc;
    }

    public String c() {
        return "";
    }

    public String d() {
        return "";
    }
}
