package com.flyco.tablayout.listener;

/**
 * Stand-in for FlycoTabLayout's listener (com.flyco.tablayout, no registry serves the library):
 * a tap on a tab that is not selected, or on the selected one again.
 */
public interface OnTabSelectListener {

    void onTabSelect(int position);

    void onTabReselect(int position);
}
