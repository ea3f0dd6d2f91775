/*
 * Holds one fixed integer resource id, nativePaddingResId, as a literal constant.
 */
package com.bravovio.ad.resources;

public final class ResourceIds {
    public static final int nativePaddingResId =
            2131165818;
}
