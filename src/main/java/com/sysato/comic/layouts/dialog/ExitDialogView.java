/*
 * Lays out an exit confirmation body on a framed background: a title above two full-width buttons,
 * stay and leave. onMeasure computes sizes and rectangles only while screenWidth or viewHeight is
 * zero, and onLayout places each child into its cached rectangle. Callers attach click listeners
 * to the two buttons.
 */
package com.sysato.comic.layouts.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

public class ExitDialogView extends BaseLayout {
    private int padding;
    private int titleHeight;
    private int titleWidth;
    private int buttonHeight;
    private int contentWidth;

    private Rect titleRect;
    private Rect stayRect;
    private Rect leaveRect;
    private TextView stayView;
    private TextView leaveView;
    private TextView titleView;
    private int marginLeft;

    public ExitDialogView(Context context) {
        super(context);
        setBackgroundResource(R.drawable.frame_bg);
    }

    @Override
    public void initAttributes(Context context) {

    }

    @Override
    public void initListeners(Context context) {
        Resources resource = context.getResources();
        // marginLeft is subtracted from each side of the width in onMeasure; both values are
        // truncated to whole pixels.
        marginLeft = (int) resource.getDimension(R.dimen.dialog_margin_left);
        padding = (int) resource.getDimension(R.dimen.dialog_padding);
    }

    @Override
    public void initRects(Context context) {
        stayRect = new Rect();
        leaveRect = new Rect();
        titleRect = new Rect();
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.exported_exit_dialog_view, this);
        stayView = (TextView) findViewById(R.id.stay_view);
        leaveView = (TextView) findViewById(R.id.leave_view);
        titleView = (TextView) findViewById(R.id.title_view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutView(stayView, stayRect);
        layoutView(titleView, titleRect);
        layoutView(leaveView, leaveRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (screenWidth == 0 || viewHeight == 0) {
            int targetWidth = MeasureSpec.getSize(widthMeasureSpec);
            int targetHeight = MeasureSpec.getSize(heightMeasureSpec);
            // Uses the shorter screen side minus the margin on each side, so the width matches in
            // portrait and landscape. For example, 1080 by 1920 with a margin of 40 gives 1080 -
            // 80 = 1000.
            screenWidth = Math.min(targetWidth, targetHeight);
            screenWidth -= marginLeft << 1;
            contentWidth = screenWidth - padding * 2;
            // The title is limited to at most contentWidth with free height, so it can be narrower
            // than the buttons. Its rectangle keeps that measured width and is left-aligned at the
            // padding.
            titleView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            titleWidth = titleView.getMeasuredWidth();
            titleHeight = titleView.getMeasuredHeight();
            measureUnspecified(stayView);
            buttonHeight = stayView.getMeasuredHeight();
            // The four paddings cover the top, title to stay, stay to leave and the bottom. For
            // example, padding 20, title 60 and buttons 50 give 80 + 60 + 100 = 240.
            viewHeight = padding * 4 + titleHeight + buttonHeight * 2;

            Rect titleRect = this.titleRect;
            titleRect.left = padding;
            titleRect.right = titleWidth + titleRect.left;
            titleRect.top = padding;
            titleRect.bottom = titleRect.top + titleHeight;

            Rect stayRect = this.stayRect;
            stayRect.left = padding;
            stayRect.right = contentWidth + stayRect.left;
            stayRect.top = titleRect.bottom + padding;
            stayRect.bottom = stayRect.top + buttonHeight;

            Rect leaveRect = this.leaveRect;
            leaveRect.left = padding;
            // The leave button reuses the stay button's right edge, so both buttons have the same
            // width.
            leaveRect.right = stayRect.right;
            leaveRect.top = stayRect.bottom + padding;
            leaveRect.bottom = leaveRect.top + buttonHeight;
        }

        // Children are given the cached sizes on every pass, not only when the geometry is
        // rebuilt.
        measureView(stayView, contentWidth, buttonHeight);
        measureView(titleView, titleWidth, titleHeight);
        measureView(leaveView, contentWidth, buttonHeight);
        setMeasuredDimension(screenWidth, viewHeight);
    }

    public void setLeaveClick(OnClickListener listener) {
        leaveView.setOnClickListener(listener);
    }

    public void setStayClick(OnClickListener listener) {
        stayView.setOnClickListener(listener);
    }
}
