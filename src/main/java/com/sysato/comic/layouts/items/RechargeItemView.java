/*
 * Shows one recharge record row. It has a content line at the left, a source label right-aligned
 * with its bottom at the content's vertical middle, a time below the source, and a one-pixel
 * divider along the bottom. Callers fill the texts through the setters. onMeasure measures each
 * child at its natural size, sums the row height and fills four Rects, and onLayout places the
 * children at those Rects. The measuring block runs only while screenWidth or viewHeight is 0, so
 * once a height is stored, later passes reuse the earlier sizes and Rects.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

import app.selection.AppUtils;

/**
 * 充值记录
 */
public class RechargeItemView extends BaseLayout {

    private TextView contentView;
    private TextView sourceView;
    private TextView timeView;

    private ImageView lineView;
    /**
     * 分割线的左边距
     */
    private int linePaddingLeft;

    /**
     * 边距
     */
    private int contentPaddingLeft;
    private int contentPaddingTop;
    private int contentPaddingBottom;
    private int datePaddingRight;
    private int datePaddingTop;

    private int contentWidth;
    private int contentHeight;
    private Rect contentRect;

    private int sourceWidth;
    private int sourceHeight;
    private Rect sourceRect;

    private int timeWidth;
    private int timeHeight;
    private Rect timeRect;

    private int lineWidth;
    private int lineHeight;
    private Rect lineRect;

    public RechargeItemView(Context context) {
        this(context, null);
    }

    public RechargeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundResource(R.drawable.list_item_selector);
    }


    /**
     * Content sits at the padding corner at its unwrapped natural size.
     */
    private void layoutContentRect() {
        contentRect.left = contentPaddingLeft;
        contentRect.right = contentRect.left + contentWidth;
        contentRect.top = contentPaddingTop;
        contentRect.bottom = contentRect.top + contentHeight;
    }

    /**
     * Unspecified specs give the text's natural size without wrapping.
     */
    private void measureContentView() {
        contentView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        contentWidth = contentView.getMeasuredWidth();
        contentHeight = contentView.getMeasuredHeight();
    }

    /**
     * Reads sourceRect, so it must run after layoutSourceRect. The time is right-aligned with the
     * source and placed datePaddingTop below it.
     */
    private void layoutTimeRect() {
        timeRect.right = sourceRect.right;
        timeRect.left = timeRect.right - timeWidth;
        timeRect.top = sourceRect.bottom + datePaddingTop;
        timeRect.bottom = timeRect.top + timeHeight;
    }

    private void measureTimeView() {
        timeView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        timeWidth = timeView.getMeasuredWidth();
        timeHeight = timeView.getMeasuredHeight();
    }

    /**
     * Reads viewHeight, so it must run after the height is summed. For viewHeight 100 the line's
     * rect runs from 98 to 99.
     */
    private void layoutLineRect() {
        lineRect.left = linePaddingLeft;
        lineRect.right = lineRect.left + lineWidth;
        lineRect.bottom = viewHeight - 1;
        lineRect.top = lineRect.bottom - lineHeight;
    }

    /**
     * The divider spans from linePaddingLeft to the screen's right edge and is 1 pixel tall.
     */
    private void computeLineSize() {
        lineWidth = screenWidth - linePaddingLeft;
        lineHeight = 1;
    }

    /**
     * The right edge is datePaddingRight in from the screen edge. The bottom is the content's
     * vertical center; for content top 20 and bottom 60 it is (20 + 60) >> 1 = 40, so the label
     * sits above that middle.
     */
    private void layoutSourceRect() {
        sourceRect.right = screenWidth - datePaddingRight;
        sourceRect.left = sourceRect.right - sourceWidth;
        sourceRect.bottom = (contentRect.top + contentRect.bottom) >> 1;
        sourceRect.top = sourceRect.bottom - sourceHeight;
    }

    private void measureSourceView() {
        sourceView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        sourceWidth = sourceView.getMeasuredWidth();
        sourceHeight = sourceView.getMeasuredHeight();
    }

    @Override
    public void initListeners(Context context) {
        Resources resources = context.getResources();

        // Each dimension is cast to int, dropping any fraction of a pixel.
        linePaddingLeft = (int) resources.getDimension(R.dimen.recharge_line_padding_left);

        contentPaddingLeft = (int) resources.getDimension(R.dimen.recharge_content_padding_left);
        contentPaddingTop = (int) resources.getDimension(R.dimen.recharge_content_padding_top);
        contentPaddingBottom = (int) resources.getDimension(R.dimen.recharge_content_padding_bottom);
        datePaddingRight = (int) resources.getDimension(R.dimen.recharge_date_padding_right);
        datePaddingTop = (int) resources.getDimension(R.dimen.recharge_date_padding_top);
    }

    @Override
    public void initRects(Context context) {

        contentRect = new Rect();
        sourceRect = new Rect();
        timeRect = new Rect();
        lineRect = new Rect();
    }

    @Override
    public void initAttributes(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // The full display width becomes the row width reported by onMeasure.
        screenWidth = outMetrics.widthPixels;
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.activity_recharge_item_view, this);
        contentView = (TextView) findViewById(R.id.recharge_content_view);
        sourceView = (TextView) findViewById(R.id.recharge_source_view);
        timeView = (TextView) findViewById(R.id.recharge_time_view);

        lineView = (ImageView) findViewById(R.id.recharge_line_view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The l, t, r and b bounds are ignored. Children go to the Rects filled by the last
        // measuring pass.
        contentView.layout(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
        sourceView.layout(sourceRect.left, sourceRect.top, sourceRect.right, sourceRect.bottom);
        timeView.layout(timeRect.left, timeRect.top, timeRect.right, timeRect.bottom);

        lineView.layout(lineRect.left, lineRect.top, lineRect.right, lineRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Once viewHeight is non-zero, later calls skip this block. Texts set afterward are then
        // laid out with the first pass's sizes.
        if (screenWidth == 0 || viewHeight == 0) {
            measureContentView();
            // Each child is measured twice: first unspecified to read its natural size, then
            // EXACTLY at that size.
            contentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
            measureSourceView();
            sourceView.measure(MeasureSpec.makeMeasureSpec(sourceWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(sourceHeight, MeasureSpec.EXACTLY));
            measureTimeView();
            timeView.measure(MeasureSpec.makeMeasureSpec(timeWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(timeHeight, MeasureSpec.EXACTLY));
            computeLineSize();
            lineView.measure(MeasureSpec.makeMeasureSpec(lineWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lineHeight, MeasureSpec.EXACTLY));

            viewHeight = contentPaddingTop + contentPaddingBottom + contentHeight + lineHeight;
            // Order matters: the source uses contentRect, the time uses sourceRect, and the line
            // uses viewHeight.
            layoutContentRect();
            layoutSourceRect();
            layoutTimeRect();
            layoutLineRect();


        }
        setMeasuredDimension(screenWidth, viewHeight);

    }

    public final void setDate(long date) {
        timeView.setText(AppUtils.formatDate(date));
    }

    public void setMonthCard(int num) {
        // setMonthCard, setRechargeNum and setVipText all write the same content view, so the last
        // one called decides the text.
        contentView.setText(getResources().getString(R.string.recharge_month_card_text, num));

    }

    public final void setRechargeNum(int num) {
        contentView.setText(getResources().getString(R.string.recharge_record_cost_text, num));
    }

    /**
     * 设置来源文本
     *
     * @param source     来源类型，0/3 时显示 sourceText
     * @param sourceText 来源文本
     */
    public final void setSourceText(int source, String sourceText) {
        // A source outside 0 to 3 leaves the earlier text in place, which a reused row may still
        // show.
        switch (source) {
            case 0:
            case 3:
                sourceView.setText(sourceText);
                break;
            case 1:
                sourceView.setText(R.string.recharge_source_from_sys_text);
                break;
            case 2:
                sourceView.setText(R.string.recharge_source_from_wel_fare_text);
                break;
        }
    }

    /**
     * 设置VIP文本
     *
     * @param month 月数
     * @param mode  为 3 时显示订阅文本
     */
    public final void setVipText(int month, int mode) {
        if (mode == 3) {
            contentView.setText(getResources().getString(R.string.recharge_vip_subscription_text, month));
        } else {
            contentView.setText(getResources().getString(R.string.recharge_vip_text, month));
        }
    }
}
