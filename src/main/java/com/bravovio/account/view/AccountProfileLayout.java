/*
 * Shows a round avatar at the left with a one-line name and a subtitle to its right, all sized
 * from the display size read at construction. measureViews computes the margins and measures the
 * text views. onMeasure then measures every child exactly to those cached sizes, and layoutRects
 * turns them into positions during onLayout. The width is whatever the parent allows; the height
 * is the avatar height plus a top margin above and below it.
 */
package com.bravovio.account.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravovio.account.AccountDrawables;

import de.hdodenhof.circleimageview.CircleImageView;

public class AccountProfileLayout extends ViewGroup {

    public CircleImageView avatarView;
    public TextView nameView;
    public TextView subtitleView;

    private int screenWidth;
    private int screenHeight;

    private int avatarWidth;
    private int avatarHeight;
    private int nameWidth;
    private int nameHeight;
    private int subtitleWidth;
    private int subtitleHeight;

    private int nameSubtitleGap;
    private int textGap;

    private int leftMargin;
    private int topMargin;
    private int nameTop;

    private Rect avatarRect;
    private Rect nameRect;
    private Rect subtitleRect;

    public AccountProfileLayout(Context context) {
        this(context, null);
    }

    public AccountProfileLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(AccountDrawables.profileBackground);
        setupViews(context);
        initRects();
    }

    private void setupViews(Context context) {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        avatarView = new CircleImageView(context);
        addView(avatarView);
        nameView = new TextView(context);
        nameView.setIncludeFontPadding(false);
        // A single line ending in an ellipsis, so a name longer than the width allowed in
        // measureViews is cut off instead of wrapping.
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 42 * screenHeight / 1080);
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        addView(nameView);
        subtitleView = new TextView(context);
        subtitleView.setIncludeFontPadding(false);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 33 * screenHeight / 1080);
        addView(subtitleView);
    }

    private void initRects() {
        avatarRect = new Rect();
        nameRect = new Rect();
        subtitleRect = new Rect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutRects();

        layoutChild(avatarView, avatarRect);
        layoutChild(nameView, nameRect);
        layoutChild(subtitleView, subtitleRect);
    }

    private void layoutRects() {
        // Example on a 1920 x 1080 display: the avatar spans 81 to 218 across and 25 to 162 down,
        // and both texts start at 241. The name spans 52 to 94 and the subtitle 110 to 143.
        avatarRect.left = leftMargin;
        avatarRect.top = topMargin;
        avatarRect.right = avatarRect.left + avatarWidth;
        avatarRect.bottom = avatarRect.top + avatarHeight;

        // Both texts start textGap to the right of the avatar; the name's top is a fixed scaled
        // offset and does not depend on the avatar's position.
        nameRect.left = avatarRect.right + textGap;
        nameRect.top = nameTop;
        nameRect.right = nameRect.left + nameWidth;
        nameRect.bottom = nameRect.top + nameHeight;

        subtitleRect.left = avatarRect.right + textGap;
        subtitleRect.top = nameRect.bottom + nameSubtitleGap;
        subtitleRect.right = subtitleRect.left + subtitleWidth;
        subtitleRect.bottom = subtitleRect.top + subtitleHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureViews();

        measureChildExactly(avatarView, avatarWidth, avatarHeight);
        measureChildExactly(nameView, nameWidth, nameHeight);
        measureChildExactly(subtitleView, subtitleWidth, subtitleHeight);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The parent's height spec is ignored; on a 1920 x 1080 display the height is 137 + 2 * 25
        // = 187 px.
        int height = avatarHeight + topMargin * 2;
        setMeasuredDimension(width, height);
    }

    private void measureViews() {
        textGap = 23 * screenWidth / 1920;
        nameSubtitleGap = 16 * screenHeight / 1080;
        topMargin = 25 * screenHeight / 1080;
        leftMargin = 81 * screenWidth / 1920;
        nameTop = 52 * screenHeight / 1080;

        avatarWidth = screenWidth * 137 / 1920;
        avatarHeight = avatarWidth;

        nameHeight = 42 * screenHeight / 1080;
        // The text width limit is the screen width minus the space to the left of the text: 1920 -
        // 81 - 137 - 23 = 1679 px on a 1920 px display. It does not use this view's own width.
        nameView.measure(MeasureSpec.makeMeasureSpec(screenWidth - leftMargin - avatarWidth - textGap,
                        MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(nameHeight, MeasureSpec.EXACTLY));
        nameWidth = nameView.getMeasuredWidth();

        // Both text views get an exact height equal to their text size, e.g. 33 px for the
        // subtitle on a 1080 px display.
        subtitleHeight = 33 * screenHeight / 1080;
        subtitleView.measure(MeasureSpec.makeMeasureSpec(screenWidth - leftMargin - avatarWidth - textGap,
                        MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(subtitleHeight, MeasureSpec.EXACTLY));
        subtitleWidth = subtitleView.getMeasuredWidth();
    }

    private void measureChildExactly(View child, int width, int height) {
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private void layoutChild(View child, Rect rect) {
        child.layout(rect.left, rect.top,rect.right, rect.bottom);
    }
}
