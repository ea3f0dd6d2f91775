/*
 * Image view forced to be square: onMeasure takes the width from its spec and uses the same value
 * as the height, whatever height the parent offers.
 */
package com.sysato.comic.apps.detail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    public SquareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
   }

    // Height always follows the measured width
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size part of the width spec is used; its mode is ignored.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, Math.round(width));
    }
 }
