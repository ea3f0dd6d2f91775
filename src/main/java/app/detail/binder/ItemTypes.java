/*
 * Defines the detail list's view types as consecutive ints from 0 to 6; nextType is a non-final
 * static that starts at 7, one past TYPE_SIXTH.
 */
package app.detail.binder;

/**
 * View types of the detail list items.
 */
public final class ItemTypes {

    public static final int TYPE_BASE = 0;
    public static final int TYPE_FIRST = TYPE_BASE + 1;
    public static final int TYPE_SECOND = TYPE_FIRST + 1;
    public static final int TYPE_THIRD = TYPE_SECOND + 1;
    public static final int TYPE_FOURTH = TYPE_THIRD + 1;
    public static final int TYPE_FIFTH = TYPE_FOURTH + 1;
    public static final int TYPE_SIXTH = TYPE_FIFTH + 1;

    // next unused type
    public static int nextType = TYPE_SIXTH + 1;
}
