package com.bravovio.ad;

import com.book.fiction.R;

/**
 * View ids of the ad layouts: the house native ad, the title entrance and the transition screen.
 */
public final class AdEntranceViewIds {
    public static final int actionButton = R.id.ad_action_button;
    public static final int adLabel = R.id.ad_label;
    public static final int adTransitionContainer = R.id.ad_transition_container;
    public static final int avatar = R.id.ad_avatar;
    public static final int description = R.id.ad_description;
    public static final int icon = R.id.ad_icon;
    public static final int rippleBackground = R.id.ad_ripple_background;
    public static final int star = R.id.ad_star;
    public static final int title = R.id.ad_title;
}
