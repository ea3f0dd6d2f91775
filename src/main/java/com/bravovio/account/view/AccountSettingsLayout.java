/*
 * Inflates the account settings screen into this RelativeLayout and keeps references to its
 * images, list, dividers and station item. The constructor then sizes the list and dividers and
 * sets the station item's right and bottom margins from the display size. These sizes are fixed at
 * construction.
 */
package com.bravovio.account.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bravovio.account.AccountIds;
import com.bravovio.account.AccountLayouts;

public class AccountSettingsLayout extends RelativeLayout {

    public ImageView leftImage;
    public ImageView rightImage;
    public RecyclerView listView;
    public TvStationAuthorizeItem stationItem;
    private View dividerTop;
    private View dividerBottom;

    public AccountSettingsLayout(Context context) {
        this(context, null);
    }

    public AccountSettingsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(AccountLayouts.accountSettings, this);
        leftImage = (ImageView) findViewById(AccountIds.settingsLeftImage);
        rightImage = (ImageView) findViewById(AccountIds.settingsRightImage);
        listView = (RecyclerView) findViewById(AccountIds.settingsList);
        stationItem = (TvStationAuthorizeItem) findViewById(AccountIds.settingsStationItem);
        dividerTop = findViewById(AccountIds.settingsDividerTop);
        dividerBottom = findViewById(AccountIds.settingsDividerBottom);

        applySizes();
    }

    private void applySizes() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        // On a 1920 x 1080 display the list is 733 x 553 px and each divider 733 x 26 px, so the
        // dividers match the list width.
        int listWidth = screenWidth * 733 / 1920;
        int listHeight = screenHeight * 553 / 1080;
        // These casts require the list and both dividers to sit directly in a LinearLayout in the
        // inflated layout; any other parent throws ClassCastException.
        LinearLayout.LayoutParams listLp = (LinearLayout.LayoutParams) listView.getLayoutParams();
        listLp.width = listWidth;
        listLp.height = listHeight;
        listView.setLayoutParams(listLp);

        int dividerWidth = listWidth;
        int dividerHeight = 26 * screenHeight / 1080;
        LinearLayout.LayoutParams dividerTopLp = (LinearLayout.LayoutParams) dividerTop.getLayoutParams();
        dividerTopLp.width = dividerWidth;
        dividerTopLp.height = dividerHeight;
        dividerTop.setLayoutParams(dividerTopLp);

        LinearLayout.LayoutParams dividerBottomLp = (LinearLayout.LayoutParams) dividerBottom.getLayoutParams();
        dividerBottomLp.width = dividerWidth;
        dividerBottomLp.height = dividerHeight;
        dividerBottom.setLayoutParams(dividerBottomLp);

        // Right and bottom margins are 62 and 84 px on a 1920 x 1080 display. The station item
        // must sit directly in a RelativeLayout for this cast, and setLayoutParams applies the
        // edited params and requests a new layout.
        int marginRight = 62 * screenWidth / 1920;
        int marginBottom = 84 * screenHeight / 1080;
        RelativeLayout.LayoutParams stationLp = (RelativeLayout.LayoutParams) stationItem.getLayoutParams();
        stationLp.setMargins(0, 0, marginRight, marginBottom);
        stationItem.setLayoutParams(stationLp);
    }
}
