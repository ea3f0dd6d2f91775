package com.bravovio.web;

import android.os.Bundle;

/**
 * What a ResultListener receives: the parsed result (or the item list of a paged result) with the
 * flags and bundle the load was started with.
 */
public class ResponseData {
    /**
     * The request flags given to WebLoader.loadWithFlags (0 for a plain load).
     */
    public final int code;
    /**
     * The bundle given with the load, or null.
     */
    public final Bundle extras;
    /**
     * For a paged result: whether another page can be asked for.
     */
    public final boolean hasMore;
    /**
     * For a paged result: the total item count, or the number of items loaded so far.
     */
    public final int count;
    /**
     * For a paged result: its extra data (see ResultCache.getExtra).
     */
    public final Object extra;
    /**
     * The parsed model, an ArrayList of items for a paged type, the body text for a load without
     * a type, the bytes of a raw load; null when the load failed.
     */
    public final Object data;

    public ResponseData(int flags, Bundle bundle, boolean hasMore, int count, Object extra, Object data) {
        this.code = flags;
        this.extras = bundle;
        this.hasMore = hasMore;
        this.count = count;
        this.extra = extra;
        this.data = data;
    }
}
