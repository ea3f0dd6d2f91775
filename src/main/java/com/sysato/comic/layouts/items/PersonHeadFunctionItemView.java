/*
 * Builds one tile of the person header: a centered icon with a caption below it, plus three
 * optional badges near the icon's top-right corner (a text count, a background count and a dot
 * image). onMeasure measures every child at its natural size and takes the tile width from
 * initScreenSize. It sums the height and then fills the five Rect fields in a fixed order, because
 * the caption and every badge are positioned from coverRect. onLayout only copies those rects onto
 * the children, so it relies on onMeasure having run first.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.comic.R;
import com.sysato.comic.layouts.BaseLayoutView;

/**
 * PersonHeadFunctionItemView 头部中的 , 一个顶部的功能的 view , 显示图片和文字. 用来显示一些功能
 */
public class PersonHeadFunctionItemView extends BaseLayoutView {

    private int coverPaddingTop;

    private int namePaddingTop;
    private int namePaddingBottom;

    private ImageView coverView;

    private int coverWidth;
    private int coverHeight;

    private TextView nameView;


    private TextView noticeView;

    private TextView bgNoticeView;
    private ImageView pointNoticeView;

    private int noticeWidth;
    private int noticeHeight;
    private int noticePaddingTop;
    private int noticePaddingRight;

    private int bgNoticeWidth;
    private int bgNoticeHeight;

    private int pointNoticeWidth;
    private int pointNoticeHeight;

    private int nameWidth;
    private int nameHeight;

    /**
     * Child bounds in this view's coordinates, written during onMeasure and read by onLayout;
     * initRects must create them before the first measure.
     */
    private Rect coverRect;
    private Rect nameRect;
    private Rect noticeRect;
    private Rect bgNoticeRect;
    private Rect pointNoticeRect;
    private int noticeOffsetRight;

    public PersonHeadFunctionItemView(Context context) {
        this(context, null);
    }

    public PersonHeadFunctionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.list_item_selector);
    }

    /**
     * Takes the icon size from the drawable's intrinsic size instead of measuring the ImageView;
     * the dot badge is sized the same way.
     */
    private void measureCover() {
        Drawable drawable = coverView.getDrawable();
        coverWidth = drawable.getIntrinsicWidth();
        coverHeight = drawable.getIntrinsicHeight();
    }

    /**
     * UNSPECIFIED specs let the badge report its natural size for the current text, so a longer
     * count gives a wider badge; the caption and background badge use the same pattern.
     */
    private void measureNotice() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        noticeView.measure(widthSpec, heightSpec);
        noticeWidth = noticeView.getMeasuredWidth();
        noticeHeight = noticeView.getMeasuredHeight();
    }

    private void measureBgNotice() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        bgNoticeView.measure(widthSpec, heightSpec);
        bgNoticeWidth = bgNoticeView.getMeasuredWidth();
        bgNoticeHeight = bgNoticeView.getMeasuredHeight();
    }

    private void measurePointNotice() {
        Drawable drawable = pointNoticeView.getDrawable();
        pointNoticeWidth = drawable.getIntrinsicWidth();
        pointNoticeHeight = drawable.getIntrinsicHeight();
    }

    /**
     * The caption is not limited to the tile width, so text wider than measuredWidth makes the
     * centering in layoutName produce a negative left edge.
     */
    private void measureName() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        nameView.measure(widthSpec, heightSpec);
        nameHeight = nameView.getMeasuredHeight();
        nameWidth = nameView.getMeasuredWidth();
    }

    private void layoutCover() {
        coverRect.top = coverPaddingTop;
        coverRect.bottom = coverRect.top + coverHeight;

        // Shifting right by one halves the spare width: a 270 px tile with a 90 px icon gives left
        // 90 and right 180.
        coverRect.left = (measuredWidth - coverWidth) >> 1;
        coverRect.right = coverRect.left + coverWidth;
    }

    private void layoutName() {
        // The caption sits namePaddingTop under the icon's bottom edge and is centered like the
        // icon.
        nameRect.top = coverRect.bottom + namePaddingTop;
        nameRect.bottom = nameRect.top + nameHeight;

        nameRect.left = (measuredWidth - nameWidth) >> 1;
        nameRect.right = nameRect.left + nameWidth;
    }

    /**
     * Insets the text badge inside the icon box. The top inset is half of coverWidth minus
     * noticeWidth, and the right inset is half of coverWidth minus noticeHeight, plus
     * noticeOffsetRight. With a 90 px icon, a 30 by 20 px badge and an offset of 5, top is cover
     * top plus 30 and right is cover right minus 40.
     */
    private void layoutNotice() {
        noticeRect.top = coverRect.top + (coverWidth - noticeWidth) / 2;
        noticeRect.bottom = noticeRect.top + noticeHeight;

        noticeRect.right = coverRect.right - (coverWidth - noticeHeight) / 2 - noticeOffsetRight;
        noticeRect.left = noticeRect.right - noticeWidth;
    }

    /**
     * Anchors the background badge by its top-right corner, which is pushed twice
     * noticePaddingRight past the icon's right edge and noticePaddingTop above its top; the dot
     * below uses one noticePaddingRight.
     */
    private void layoutBgNotice() {
        bgNoticeRect.right = coverRect.right + noticePaddingRight * 2;
        bgNoticeRect.top = coverRect.top - noticePaddingTop;
        bgNoticeRect.bottom = bgNoticeRect.top + bgNoticeHeight;
        bgNoticeRect.left = bgNoticeRect.right - bgNoticeWidth;
    }

    private void layoutPointNotice() {
        pointNoticeRect.right = coverRect.right + noticePaddingRight;
        pointNoticeRect.top = coverRect.top - noticePaddingTop;
        pointNoticeRect.bottom = pointNoticeRect.top + pointNoticeHeight;
        pointNoticeRect.left = pointNoticeRect.right - pointNoticeWidth;
    }

    /**
     * Hides the text badge and the dot together; showNotice brings back only the text badge, and
     * the dot has showPointNotice.
     */
    public final void hideNotice() {
        noticeView.setVisibility(GONE);
        pointNoticeView.setVisibility(GONE);
    }

    @Override
    public void loadDimens(Context context) {
        Resources resources = context.getResources();
        coverPaddingTop = (int) resources.getDimension(R.dimen.person_function_head_cover_padding_top);

        namePaddingTop = (int) resources.getDimension(R.dimen.person_function_head_name_padding_top);
        namePaddingBottom = (int) resources.getDimension(R.dimen
                .person_function_head_name_padding_bottom);

        noticePaddingTop = (int) resources.getDimension(R.dimen.person_function_head_notice_padding_top);
        noticePaddingRight = (int) resources.getDimension(R.dimen.person_function_head_notice_padding_right);
        noticeOffsetRight = (int) resources.getDimension(R.dimen.person_function_head_notice_offset_right);
    }

    public final void showNotice() {
        noticeView.setVisibility(VISIBLE);
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.activity_person_head_function_item_view, this);
        coverView = (ImageView) findViewById(R.id.person_head_function_item_icon_view);
        nameView = (TextView) findViewById(R.id.person_head_function_item_text_view);
        noticeView = (TextView) findViewById(R.id.person_head_function_item_notice_view);
        bgNoticeView = (TextView) findViewById(R.id.person_head_function_item_bg_notice_view);
        pointNoticeView = (ImageView) findViewById(R.id.person_head_function_item_point_notice_view);
    }

    public final void hideBgNotice() {
        bgNoticeView.setVisibility(GONE);
    }

    @Override
    public void initScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics screenMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(screenMetrics);
        // Tile width is a quarter of the screen width, so 1080 px gives 270; integer division
        // drops any remainder.
        measuredWidth = screenMetrics.widthPixels / 4;
    }

    @Override
    public void initRects(Context context) {
        coverRect = new Rect();
        nameRect = new Rect();
        noticeRect = new Rect();
        bgNoticeRect = new Rect();
        pointNoticeRect = new Rect();
    }

    public final void showBgNotice() {
        bgNoticeView.setVisibility(VISIBLE);
    }



    public final void showPointNotice() {
        pointNoticeView.setVisibility(VISIBLE);
    }

    public final void hidePointNotice() {
        pointNoticeView.setVisibility(GONE);
    }

    public final ImageView getCoverView () {
        return coverView;
    }

    public final TextView getNameView () {
        return nameView;
    }

    public final void refreshCover() {
        refreshImage(coverView);
    }

    /**
     * Only applies the rects from onMeasure; the dot goes through the base helper layoutChildView,
     * while the other children are placed with layout directly.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        coverView.layout(coverRect.left, coverRect.top, coverRect.right, coverRect.bottom);
        nameView.layout(nameRect.left, nameRect.top, nameRect.right, nameRect.bottom);
        noticeView.layout(noticeRect.left, noticeRect.top, noticeRect.right, noticeRect.bottom);
        bgNoticeView.layout(bgNoticeRect.left, bgNoticeRect.top, bgNoticeRect.right, bgNoticeRect.bottom);
        layoutChildView(pointNoticeView, pointNoticeRect);
    }

    /**
     * Ignores the parent's specs and reports the width set in initScreenSize.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        measureCover();
        measureName();
        measureNotice();
        measureBgNotice();
        measurePointNotice();

        // Badges are not counted, only the icon, the caption and their paddings. Example: 20 + 8 +
        // 12 + 90 + 40 gives 170.
        measuredHeight = coverPaddingTop + namePaddingTop + namePaddingBottom + coverHeight + nameHeight;

        // The cover must be laid out first, since the caption and all badges read coverRect.
        layoutCover();
        layoutName();
        layoutNotice();
        layoutBgNotice();
        layoutPointNotice();

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * The new text width is picked up when the next onMeasure recomputes the badge rect.
     */
    public final void setBgNoticeNumText(String str) {
        bgNoticeView.setText(str);
    }

    public final void setNoticeNumText(String str) {
        noticeView.setText(str);
    }
}
