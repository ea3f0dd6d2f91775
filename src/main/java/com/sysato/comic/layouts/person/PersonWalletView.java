/*
 * Shows the wallet menu as four rows stacked from the top: rice recharge, vip, month card, then
 * after an extra gap the purchase record. Each row is a WalletItemView whose icon and label are
 * set once in initViews. onMeasure measures the rows and builds the rects from the first row's
 * height, and onLayout applies them. Taps become a row index from 0 to 3 and go to the single
 * WalletItemClickListener, if one is set.
 */
package com.sysato.comic.layouts.person;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.sysato.comic.R;
import com.sysato.comic.layouts.BaseLayoutView;
import com.sysato.comic.layouts.items.WalletItemView;

public class PersonWalletView extends BaseLayoutView {

    /**
     * One height for all rows, read from the rice row alone in onMeasure; rows measured at other
     * heights still get this height.
     */
    private int itemHeight;
    private Rect riceRect;
    private Rect vipRect;
    private Rect monthCardRect;
    private Rect buyRecordRect;
    private WalletItemView riceRechargeView;
    private WalletItemView vipRechargeView;
    private WalletItemView monthCardRechargeView;
    private WalletItemView buyRecordView;
    private int itemWidth;
    /**
     * The gap goes only between the month card row and the purchase record row.
     */
    private int itemSpacing;
    private WalletItemClickListener clickListener;

    public PersonWalletView(Context context) {
        this(context, null);
    }

    public PersonWalletView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.color.item_press_color);
    }

    private void layoutItemRects() {
        // Each top chains to the previous bottom. Example: itemHeight 120 and itemSpacing 24 give
        // tops 0, 120, 240 and 384 for rice, vip, month card and purchase record.
        riceRect.top = 0;
        riceRect.left = 0;
        riceRect.right = itemWidth;
        riceRect.bottom = riceRect.top + itemHeight;

        vipRect.top = riceRect.bottom;
        vipRect.left = 0;
        vipRect.right = itemWidth;
        vipRect.bottom = vipRect.top + itemHeight;

        monthCardRect.top = vipRect.bottom;
        monthCardRect.left = 0;
        monthCardRect.right = itemWidth;
        monthCardRect.bottom = monthCardRect.top + itemHeight;

        buyRecordRect.top = monthCardRect.bottom + itemSpacing;
        buyRecordRect.left = 0;
        buyRecordRect.right = itemWidth;
        buyRecordRect.bottom = buyRecordRect.top + itemHeight;
    }

    @Override
    public void loadDimens(Context context) {
        itemSpacing = (int) getResources().getDimension(R.dimen.padding_x_large);
    }

    @Override
    public void initViews(Context context) {
        riceRechargeView = new WalletItemView(context);
        vipRechargeView = new WalletItemView(context);
        monthCardRechargeView = new WalletItemView(context);
        buyRecordView = new WalletItemView(context);

        addView(riceRechargeView);
        addView(vipRechargeView);
        addView(monthCardRechargeView);
        addView(buyRecordView);

        // Icons and labels are set once here; the getters below expose the rows for later changes.
        riceRechargeView.setItemImage(R.drawable.person_wallet_rice_recharge);
        monthCardRechargeView.setItemImage(R.drawable.person_wallet_coupon);
        vipRechargeView.setItemImage(R.drawable.person_wallet_vip);
        buyRecordView.setItemImage(R.drawable.person_wallet_buy_record);

        riceRechargeView.setItemText(R.string.pay_title_text);
        monthCardRechargeView.setItemText(R.string.pay_month_card_title_text);
        vipRechargeView.setItemText(R.string.vip_title);
        buyRecordView.setItemText(R.string.my_wallet_buy_record_text);

        setClickListeners();
    }

    private void setClickListeners() {
        // Indices follow the on-screen order: rice 0, vip 1, month card 2, purchase record 3. The
        // null check runs at click time, so clicks with no listener are ignored and a listener set
        // later still gets them.
        monthCardRechargeView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(2);
                }
            }
        });
        vipRechargeView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(1);
                }
            }
        });
        riceRechargeView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(0);
                }
            }
        });
        buyRecordView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(3);
                }
            }
        });
    }

    @Override
    public void initScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics screenMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(screenMetrics);
        // The view claims the full screen width and height whatever its rows need; onMeasure
        // reports these unchanged.
        measuredWidth = screenMetrics.widthPixels;
        measuredHeight = screenMetrics.heightPixels;
    }

    @Override
    public void initRects(Context context) {
        riceRect = new Rect();
        vipRect = new Rect();
        monthCardRect = new Rect();
        buyRecordRect = new Rect();
    }

    public WalletItemView getBuyRecordView() {
        return buyRecordView;
    }

    public WalletItemView getMonthCardRechargeView() {
        return monthCardRechargeView;
    }

    public WalletItemView getRiceRechargeView() {
        return riceRechargeView;
    }

    public WalletItemView getVipRechargeView() {
        return vipRechargeView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildView(riceRechargeView, riceRect);
        layoutChildView(vipRechargeView, vipRect);
        layoutChildView(monthCardRechargeView, monthCardRect);
        layoutChildView(buyRecordView, buyRecordRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each row is measured at its natural size, but only the rice row's height is read
        // afterwards, and every rect spans the view's width through itemWidth.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        riceRechargeView.measure(spec, spec);
        monthCardRechargeView.measure(spec, spec);
        vipRechargeView.measure(spec, spec);
        buyRecordView.measure(spec, spec);
        itemWidth = measuredWidth;
        itemHeight = riceRechargeView.getMeasuredHeight();
        layoutItemRects();
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setItemClickListener(WalletItemClickListener listener) {
        // Replaces any earlier listener; passing null stops click forwarding.
        clickListener = listener;
    }

    public interface WalletItemClickListener {

        /**
         * position is the row index 0 to 3 assigned in setClickListeners.
         */
        void onItemClick(int position);
    }
}
