package com.sysato.comic.layouts.person;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayoutView;

import app.selection.AppUtils;

/**
 * The VIP banner above the person head: one full-width line with the VIP expiry date. It starts
 * hidden; the person page shows it for a VIP account.
 */
public class PersonVipView extends BaseLayoutView {

    private TextView textView;
    private Rect textRect;
    private int padding;

    public PersonVipView(Context context) {
        this(context, null);
    }

    public PersonVipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.color.person_lv_color);
        setVisibility(GONE);
    }

    @Override
    public void loadDimens(Context context) {
        padding = (int) context.getResources().getDimension(R.dimen.padding_8_size);
    }

    @Override
    public void initViews(Context context) {
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(getResources().getColor(R.color.white));
        addView(textView);
    }

    @Override
    public void initScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        measuredWidth = metrics.widthPixels;
    }

    @Override
    public void initRects(Context context) {
        textRect = new Rect();
    }

    /**
     * Expiry in seconds since the epoch, as the profile gives it.
     */
    public final void setExpireTime(long expireTime) {
        textView.setText(getResources().getString(R.string.person_vip_expire_text, AppUtils.formatDate(expireTime)));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildView(textView, textRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        textView.measure(spec, spec);
        measuredHeight = textView.getMeasuredHeight() + padding * 2;
        textRect.set(padding * 2, padding, measuredWidth - padding * 2, measuredHeight - padding);
        measureChildView(textView, textRect.width(), textRect.height());
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
