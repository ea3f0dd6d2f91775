/*
 * Stacks two OtherAccountLoginItemView rows vertically across the full screen width. The base
 * layout's init hooks create the two bounds rectangles, read the screen width from the default
 * display and add both items. onMeasure then sizes the view to twice the top item's measured
 * height and fills in the rectangles, which onLayout uses to place each item.
 */
package com.sysato.comic.layouts.settings;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.sysato.comic.layouts.BaseLayout;
import com.sysato.comic.layouts.items.OtherAccountLoginItemView;

public class OtherAccountLoginView extends BaseLayout{
	/**
	 * The top row spans [0, itemHeight) and the bottom row starts where the top one ends, so the
	 * two rows touch but never overlap.
	 */
	private Rect topBounds;
	private Rect bottomBounds;
	public OtherAccountLoginItemView bottomItem;
	public OtherAccountLoginItemView topItem;
	private int itemHeight;
	public OtherAccountLoginView(Context context,AttributeSet attrs) {
		super(context,attrs);
	}
	
	@Override
	public void initRects(Context context) {
		topBounds = new Rect();
		bottomBounds = new Rect();
	}

	@Override
	public void initListeners(Context context) {

	}

	@Override
	public void initAttributes(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
	}

	@Override
	public void initViews(Context context) {
		topItem = new OtherAccountLoginItemView(context);
		bottomItem = new OtherAccountLoginItemView(context);
		addView(topItem);
		addView(bottomItem);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		measureUnspecified(topItem);
		measureUnspecified(bottomItem);
		// Only the top item's height is used, and the bottom row gets the same height even if it
		// measured taller. For example, itemHeight 120 gives rows 0–120 and 120–240 and a view 240
		// pixels tall.
		itemHeight   = topItem.getMeasuredHeight();
        viewHeight = itemHeight*2;
        
        topBounds.top=0;
        topBounds.left=0;
        topBounds.right=screenWidth;
        topBounds.bottom=topBounds.top+itemHeight;

        bottomBounds.top=topBounds.bottom;
        bottomBounds.left=0;
        bottomBounds.right=screenWidth;
        bottomBounds.bottom=bottomBounds.top+itemHeight;
        
		// The parent's measure specs are ignored, so the width is always the full display width
		// read in initAttributes.
		setMeasuredDimension(screenWidth, viewHeight);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutView(topItem, topBounds);
		layoutView(bottomItem, bottomBounds);
	}

}
