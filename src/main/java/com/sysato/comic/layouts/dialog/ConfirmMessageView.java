/*
 * Lays out a confirm dialog body by hand: a background image, a title and message stacked at the
 * top-left, and confirm and cancel buttons along the bottom-right. onMeasure computes each child's
 * size and Rect, and onLayout then places each child into its stored Rect. The setters only change
 * the children's text, listeners, tag or visibility. Sizes and positions come from the measure
 * pass that finds viewWidth or viewHeight still zero, and later passes reuse them.
 */
package com.sysato.comic.layouts.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

public class ConfirmMessageView extends BaseLayout {
    /**
     * Pixel dimensions read from resources in initListeners; buttonMinWidth is the floor for each
     * button's width.
     */
    private int dialogMarginLeft;
    private int dialogPadding;
    private int buttonMinWidth;

    /**
     * Results of the first full measure pass, reused on every later pass.
     */
    private int viewWidth;
    private int measuredWidth;
    private int measuredHeight;

    private Rect backgroundRect;
    private ImageView backgroundView;

    private Rect titleRect;
    private int titleWidth;
    private int titleHeight;
    private TextView titleView;

    private Rect messageRect;
    private int messageWidth;
    private int messageHeight;
    private TextView messageView;

    private Rect cancelRect;
    private int cancelWidth;
    private int cancelHeight;
    private TextView cancelView;

    private Rect sureRect;
    private int sureWidth;
    private int sureHeight;
    private TextView sureView;

    /**
     * Instantiates a new Confirm message view.
     *
     * @param context the context
     */
    public ConfirmMessageView(Context context) {
        this(context, null);
    }

    public ConfirmMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initAttributes(Context context) {

    }

    @Override
    public void initListeners(Context context) {
        Resources resources = context.getResources();
        // Resource dimensions are float pixels and the cast truncates, so 40.7 becomes 40.
        dialogMarginLeft = (int) resources.getDimension(R.dimen.dialog_margin_left);
        dialogPadding = (int) resources.getDimension(R.dimen.dialog_padding);
        buttonMinWidth = (int) resources.getDimension(R.dimen.dialog_btn_min_width);
    }

    @Override
    public void initRects(Context context) {
        backgroundRect = new Rect();
        titleRect = new Rect();
        messageRect = new Rect();
        cancelRect = new Rect();
        sureRect = new Rect();
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dialog_message_confirm_view, this);
        backgroundView = findViewById(R.id.confirm_bg_view);
        titleView = findViewById(R.id.confirm_title_view);
        messageView = findViewById(R.id.confirm_tips_view);
        cancelView = findViewById(R.id.confirm_cancel_view);
        sureView = findViewById(R.id.confirm_sure_view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutView(backgroundView, backgroundRect);
        layoutView(titleView, titleRect);
        layoutView(messageView, messageRect);
        layoutView(cancelView, cancelRect);
        layoutView(sureView, sureRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are computed only while viewWidth or viewHeight is zero, so text set after the
        // first full measure keeps the sizes measured earlier.
        if (viewWidth == 0 || viewHeight == 0) {
            // Takes the smaller of the two spec sizes, so the width is the same whichever way
            // round the spec is, then removes both side margins; a 1080 by 1920 spec with a 48px
            // margin gives 984.
            viewWidth = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
                    - dialogMarginLeft * 2;

            // Inner width after padding on both sides; with 48px padding the 984 above becomes
            // 888.
            int tempWidth = viewWidth - dialogPadding * 2;

            // The title may be narrower than the inner width (AT_MOST), while the message fills it
            // exactly (EXACTLY); both can grow as tall as their text needs.
            titleView.measure(MeasureSpec.makeMeasureSpec(tempWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            titleWidth = titleView.getMeasuredWidth();
            titleHeight = titleView.getMeasuredHeight();

            messageView.measure(MeasureSpec.makeMeasureSpec(tempWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            messageWidth = messageView.getMeasuredWidth();
            messageHeight = messageView.getMeasuredHeight();

            measureUnspecified(sureView);
            // Each button is at least buttonMinWidth wide, even when its label is shorter.
            sureWidth = Math.max(sureView.getMeasuredWidth(), buttonMinWidth);
            sureHeight = sureView.getMeasuredHeight();

            measureUnspecified(cancelView);
            cancelWidth = Math.max(cancelView.getMeasuredWidth(), buttonMinWidth);
            cancelHeight = cancelView.getMeasuredHeight();

            // Four paddings: above the title, between title and message, between message and
            // buttons, and below the buttons; only the taller button counts because both share one
            // row. With padding 48, title 60, message 120 and buttons 96 and 90, this gives 192 +
            // 60 + 120 + 96 = 468.
            viewHeight = dialogPadding * 4 + titleHeight + messageHeight + Math.max(sureHeight, cancelHeight);

            measuredWidth = viewWidth;
            measuredHeight = viewHeight;

            backgroundRect.left = 0;
            backgroundRect.right = backgroundRect.left + measuredWidth;
            backgroundRect.top = 0;
            backgroundRect.bottom = backgroundRect.top + measuredHeight;

            // The confirm button is pinned to the bottom-right corner, inset by the padding;
            // cancel sits one padding to its left and shares its bottom edge.
            sureRect.right = measuredWidth - dialogPadding;
            sureRect.left = sureRect.right - sureWidth;
            sureRect.bottom = backgroundRect.bottom - dialogPadding;
            sureRect.top = sureRect.bottom - sureHeight;

            cancelRect.right = sureRect.left - dialogPadding;
            cancelRect.left = cancelRect.right - cancelWidth;
            cancelRect.bottom = sureRect.bottom;
            cancelRect.top = cancelRect.bottom - cancelHeight;

            titleRect.left = dialogPadding;
            titleRect.right = titleRect.left + titleWidth;
            titleRect.top = dialogPadding;
            titleRect.bottom = titleRect.top + titleHeight;

            // The message starts one padding below the title's bottom edge, which is the gap
            // counted in viewHeight.
            messageRect.left = dialogPadding;
            messageRect.right = messageRect.left + messageWidth;
            messageRect.top = titleRect.bottom + dialogPadding;
            messageRect.bottom = messageRect.top + messageHeight;
        }
        // Children are re-measured to their stored sizes on every pass, so their measured sizes
        // match the Rects that onLayout uses.
        measureView(backgroundView, measuredWidth, measuredHeight);
        measureView(titleView, titleWidth, titleHeight);
        measureView(messageView, messageWidth, messageHeight);
        measureView(cancelView, cancelWidth, cancelHeight);
        measureView(sureView, sureWidth, sureHeight);

        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * Sets cancel click listener.
     *
     * @param listener the listener
     */
    public void setCancelClickListener(OnClickListener listener) {
        cancelView.setOnClickListener(listener);
    }

    /**
     * Sets cancel text.
     *
     * @param text the text
     */
    public void setCancelText(int text) {
        cancelView.setText(text);
    }

    /**
     * Sets cancel view visible.
     *
     * @param visible the visible
     */
    public void setCancelViewVisible(boolean visible) {
        // GONE hides the cancel button, but its Rect is still computed, so the confirm button
        // stays at the bottom-right.
        cancelView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Sets confirm click listener.
     *
     * @param listener the listener
     */
    public void setConfirmClickListener(OnClickListener listener) {
        sureView.setOnClickListener(listener);
    }

    /**
     * Sets confirm tag.
     *
     * @param tag the tag
     */
    public void setConfirmTag(Object tag) {
        // The tag is stored on the confirm view itself, so a shared click listener can read it
        // back from the clicked view.
        sureView.setTag(tag);
    }

    /**
     * Sets confirm text.
     *
     * @param text the text
     */
    public void setConfirmText(int text) {
        sureView.setText(text);
    }

    /**
     * Sets message.
     *
     * @param text the text
     */
    public void setMessage(String text) {
        messageView.setText(text);
    }

    /**
     * Sets title.
     *
     * @param text the text
     */
    public void setTitle(String text) {
        titleView.setText(text);
    }

    /**
     * Sets message.
     *
     * @param text the text
     */
    public void setMessage(int text) {
        messageView.setText(text);
    }

    /**
     * Sets title.
     *
     * @param text the text
     */
    public void setTitle(int text) {
        titleView.setText(text);
    }
}
