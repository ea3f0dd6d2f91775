/*
 * Shows one icon-and-label item in a LinearLayout inflated from a layout resource, with the label
 * size scaled to screen height and a shadow marking selection.
 */
package com.bravovio.account.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bravovio.account.AccountIds;
import com.bravovio.account.AccountLayouts;
import com.bravovio.account.ColorRes;

public class TvStationAuthorizeItem extends LinearLayout {
    private ImageView icon;
    private TextView label;

    public TvStationAuthorizeItem(Context context) {
        this(context, null);
    }

    public TvStationAuthorizeItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(AccountLayouts.layout_tv_station_authorize_item, this);

        icon = (ImageView) findViewById(AccountIds.item_icon);
        label = (TextView) findViewById(AccountIds.item_label);
        // Text size is in pixels, 30 per 1080 of screen height: a height of 1080 gives 30 and 720
        // gives 20.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().heightPixels * 30 / 1080);
    }

    /**
     * iconId is a drawable resource id, passed to setImageResource.
     */
    public void setContent(int iconId, String text) {
        icon.setImageResource(iconId);
        label.setText(text);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            // Selection draws a shadow of radius 5 offset 10 down and right; radius 0 in the else
            // branch removes it.
            label.setShadowLayer(5, 10, 10, ColorRes.colorHighlight);
        } else {
            label.setShadowLayer(0, 0, 0, 0);
        }
    }
}
