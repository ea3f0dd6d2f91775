package com.vungle.warren.error;

/** Stand-in for the Vungle SDK's error (see com.vungle.warren.Vungle): the code says why. */
public class VungleException extends Exception {
    /** No ad for this placement. */
    public static final int NO_SERVE = 1;

    private final int code;

    public VungleException(int code) {
        super("Vungle error " + code);
        this.code = code;
    }

    public int getExceptionCode() {
        return code;
    }
}
