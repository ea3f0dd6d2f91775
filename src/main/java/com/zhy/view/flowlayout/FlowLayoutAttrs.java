/*
 * Supplies the attribute array that FlowLayout2 passes to obtainStyledAttributes, along with
 * gravity constants. FlowLayout2 uses GRAVITY_RIGHT as an index into that array.
 */
package com.zhy.view.flowlayout;

public final class FlowLayoutAttrs {

    public static final int GRAVITY_CENTER = 0;
    public static final int GRAVITY_RIGHT = 1;
    public static final int GRAVITY_LEFT = 2;

    public static final int[] FLOW_LAYOUT_ATTRS = {
            2130968636,
            2130968928,
            2130969079,
            2130969265};
}
