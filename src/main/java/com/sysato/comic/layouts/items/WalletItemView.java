package com.sysato.comic.layouts.items;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

/**
 * One row of the wallet: an icon and a name on the left, as wide as the screen.
 */
public class WalletItemView extends BaseLayout {

    private ImageView imageView;
    private TextView textView;
    private Rect imageRect;
    private Rect textRect;
    private int padding;

    public WalletItemView(Context context) {
        this(context, null);
    }

    public WalletItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.list_item_selector);
    }

    @Override
    public void initViews(Context context) {
        imageView = new ImageView(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(getResources().getColor(R.color.manka_black));
        addView(imageView);
        addView(textView);
    }

    @Override
    public void initAttributes(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
    }

    @Override
    public void initListeners(Context context) {
        padding = (int) getResources().getDimension(R.dimen.padding_x_large);
    }

    @Override
    public void initRects(Context context) {
        imageRect = new Rect();
        textRect = new Rect();
    }

    public void setItemImage(int resId) {
        imageView.setImageResource(resId);
    }

    public void setItemText(int resId) {
        textView.setText(resId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureUnspecified(imageView);
        measureUnspecified(textView);
        int height = Math.max(imageView.getMeasuredHeight(), textView.getMeasuredHeight());
        viewHeight = height + padding * 2;
        imageRect.set(padding, (viewHeight - imageView.getMeasuredHeight()) / 2,
                padding + imageView.getMeasuredWidth(), (viewHeight + imageView.getMeasuredHeight()) / 2);
        textRect.set(imageRect.right + padding, (viewHeight - textView.getMeasuredHeight()) / 2,
                imageRect.right + padding + textView.getMeasuredWidth(), (viewHeight + textView.getMeasuredHeight()) / 2);
        setMeasuredDimension(screenWidth, viewHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutView(imageView, imageRect);
        layoutView(textView, textRect);
    }
}
