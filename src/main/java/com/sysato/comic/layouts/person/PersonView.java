/*
 * Stacks four child panels vertically from the top: an optional vip strip, the head, the
 * head-function row, then the function panel. onMeasure measures each panel at its natural size in
 * one cached pass and takes the overall width from the head panel. That pass sums the heights and
 * chains the rects so each panel starts at the previous one's bottom. onLayout just applies those
 * rects, and hideNotices forwards to the two panels that carry badges.
 */
package com.sysato.comic.layouts.person;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.sysato.comic.layouts.BaseLayoutView;

public class PersonView extends BaseLayoutView {

    private int headWidth;
    private int headHeight;

    private int functionWidth;
    private int functionHeight;

    private int headFunctionWidth;
    private int headFunctionHeight;

    private Rect headRect;
    private Rect functionRect;
    private Rect headFunctionRect;
    private PersonHeadView headView;
    private PersonFunctionView functionView;
    private PersonVipView vipView;

    private int vipWidth;
    private int vipHeight;
    private Rect vipRect;
    private PersonHeadFunctionView headFunctionView;

    public PersonView(Context context) {
        this(context, null);
    }

    public PersonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void measureHead() {
        // UNSPECIFIED in both directions lets the head panel choose its own size; the other three
        // measure helpers follow the same pattern.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        headView.measure(spec, spec);
        headWidth = headView.getMeasuredWidth();
        headHeight = headView.getMeasuredHeight();
    }

    private void measureVip() {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        vipView.measure(spec, spec);
        vipWidth = vipView.getMeasuredWidth();
        vipHeight = vipView.getMeasuredHeight();
    }

    private void measureFunction() {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        functionView.measure(spec, spec);
        functionWidth = functionView.getMeasuredWidth();
        functionHeight = functionView.getMeasuredHeight();
    }

    private void measureHeadFunction() {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        headFunctionView.measure(spec, spec);
        headFunctionWidth = headFunctionView.getMeasuredWidth();
        headFunctionHeight = headFunctionView.getMeasuredHeight();
    }

    private void computeHeight() {
        // Leaves the vip height out unless that panel is VISIBLE. Example: vip 60, head 200,
        // head-function 150 and function 400 give 810, or 750 with vip hidden.
        if (vipView.getVisibility() == VISIBLE) {
            measuredHeight = headHeight + vipHeight + functionHeight + headFunctionHeight;
        } else {
            measuredHeight = headHeight + functionHeight + headFunctionHeight;
        }
    }

    private void layoutHeadRect() {
        headRect.left = 0;
        headRect.right = headWidth;
        // Starts right under vipRect, so layoutVipRect must run before this.
        headRect.top = vipRect.bottom;
        headRect.bottom = headRect.top + headHeight;
    }

    private void layoutVipRect() {
        // A hidden vip panel gets an empty rect at the origin, so vipRect.bottom is 0 and the head
        // panel starts at the top.
        if (vipView.getVisibility() == VISIBLE) {
            vipRect.left = 0;
            vipRect.right = vipWidth;
            vipRect.top = 0;
            vipRect.bottom = vipRect.top + vipHeight;
        } else {
            vipRect.left = 0;
            vipRect.right = 0;
            vipRect.top = 0;
            vipRect.bottom = 0;
        }

    }

    private void layoutHeadFunctionRect() {
        headFunctionRect.left = 0;
        headFunctionRect.right = headFunctionWidth;
        // headFunctionRect hangs off headRect and functionRect off headFunctionRect, which fixes
        // the order of the layout calls in onMeasure.
        headFunctionRect.top = headRect.bottom;
        headFunctionRect.bottom = headFunctionRect.top + headFunctionHeight;
    }

    private void layoutFunctionRect() {
        functionRect.left = 0;
        functionRect.right = functionWidth;
        functionRect.top = headFunctionRect.bottom;
        functionRect.bottom = functionRect.top + functionHeight;
    }

    public final void hideNotices() {
        // Only these two panels carry badges; the head and vip panels are left unchanged.
        functionView.hideNotices();
        headFunctionView.hideNotices();
    }

    @Override
    public void loadDimens(Context context) {

    }

    @Override
    public void initViews(Context context) {
        headView = new PersonHeadView(context);
        functionView = new PersonFunctionView(context);
        vipView = new PersonVipView(context);

        headFunctionView = new PersonHeadFunctionView(context);
        // The add order is also the drawing order; positions come only from the rects.
        addView(headView);
        addView(vipView);
        addView(headFunctionView);
        addView(functionView);
    }

    @Override
    public void initScreenSize(Context context) {

    }

    @Override
    public void initRects(Context context) {
        headRect = new Rect();
        vipRect = new Rect();
        functionRect = new Rect();
        headFunctionRect = new Rect();
    }

    public final PersonFunctionView getPersonFunctionView() {
        return functionView;
    }

    public final PersonHeadFunctionView getPersonHeadFunctionView() {
        return headFunctionView;
    }

    public final PersonHeadView getPersonHeadView() {
        return headView;
    }

    public final PersonVipView getPersonVipView() {
        return vipView;
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildView(headView, headRect);
        layoutChildView(vipView, vipRect);
        layoutChildView(headFunctionView, headFunctionRect);
        layoutChildView(functionView, functionRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The measuring and rect pass runs only while measuredWidth or measuredHeight is zero.
        // Once both are set, later changes such as toggling the vip panel's visibility no longer
        // change the height or the rects here.
        if (measuredWidth == 0 || measuredHeight == 0) {
            measureHead();
            measureVip();
            measureHeadFunction();
            measureFunction();

            // The view is as wide as the head panel; the other panels keep their own widths inside
            // it.
            measuredWidth = headWidth;
            computeHeight();

            layoutVipRect();
            layoutHeadRect();
            layoutHeadFunctionRect();
            layoutFunctionRect();
        }
        // Runs on every pass, re-measuring each child through measureChildView with the sizes
        // recorded in the cached pass.
        measureChildView(headView, headWidth, headHeight);
        measureChildView(vipView, vipWidth, vipHeight);
        measureChildView(headFunctionView, headFunctionWidth, headFunctionHeight);
        measureChildView(functionView, functionWidth, functionHeight);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
