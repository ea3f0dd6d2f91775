package com.anythink.nativead.b.b;

/** Stand-in for the AnyThink SDK's native banner sizes (see d). */
public enum c {
    BANNER_SIZE_320x50
}
