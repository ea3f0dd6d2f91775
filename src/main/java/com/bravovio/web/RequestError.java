package com.bravovio.web;

import android.os.Bundle;

/**
 * Posted to the event bus instead of a result when a load gave nothing (no answer, an error
 * status code, or a body that could not be parsed, with no stored data to fall back to).
 */
public class RequestError {
    /**
     * The request flags of the failed load.
     */
    public int code;
    /**
     * The bundle of the failed load, or null.
     */
    public Bundle extras;

    public RequestError(int flags, Bundle bundle) {
        this.code = flags;
        this.extras = bundle;
    }
}
