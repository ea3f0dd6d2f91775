/*
 * Lays out a list row with an icon at the left, a name next to it, a bound-state label at the
 * right edge and a one-pixel divider along the bottom. Each measure pass measures the children at
 * their natural size and takes the row height from the icon height plus padding and divider. It
 * then fills the four rects in layoutRects, and onLayout places each child from its rect. The row
 * is always as wide as the display, read in initAttributes, and itemPadding from initListeners
 * feeds every rect.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

public class OtherAccountLoginItemView extends BaseLayout {
	private ImageView iconView;
	private TextView nameView;
	private TextView stateView;
	private ImageView lineView;

	private int stateWidth;
	private int stateHeight;
	private Rect stateRect;
	private int itemPadding;
	private int lineHeight;
	private Rect lineRect;

	private int nameWidth;
	private int nameHeight;
	private Rect nameRect;
	private int iconHeight;
	private Rect iconRect;
	private int iconWidth;

	public OtherAccountLoginItemView(Context context) {
		this(context,null);
	}
	
	public OtherAccountLoginItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.list_item_selector);
	}

	@Override
	public void initListeners(Context context) {
		final Resources resources = getResources();
		// getDimension returns pixels as a float and the cast truncates, so 12.75 becomes 12.
		itemPadding = (int) resources.getDimension(R.dimen.other_account_login_item_padding);
	}
	
	@Override
	public void initRects(Context context) {
		iconRect = new Rect();
		nameRect = new Rect();
		stateRect = new Rect();
		lineRect = new Rect();
	}

	@Override
	public void initAttributes(Context context) {
		final WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		final DisplayMetrics outMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		// The display width in pixels, not the parent's width spec; onMeasure ignores
		// widthMeasureSpec and always reports this width.
		screenWidth = outMetrics.widthPixels;
	}

	@Override
	public void initViews(Context context) {
		LayoutInflater.from(context).inflate(
				R.layout.activity_other_account_login_item_view, this);
		iconView = (ImageView) findViewById(R.id.item_img);
		nameView = (TextView) findViewById(R.id.item_name);
		stateView = (TextView) findViewById(R.id.item_state);
		lineView = (ImageView) findViewById(R.id.item_line);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutView(iconView, iconRect);
		layoutView(nameView, nameRect);
		layoutView(stateView, stateRect);
		layoutView(lineView, lineRect);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Nothing is cached between passes, so text or image changes made through the setters show
		// up in the next measure.
		measureUnspecified(iconView);
		iconWidth = iconView.getMeasuredWidth();
		iconHeight = iconView.getMeasuredHeight();
		
		measureUnspecified(nameView);
		nameWidth = nameView.getMeasuredWidth();
		nameHeight = nameView.getMeasuredHeight();
		
		measureUnspecified(stateView);
		stateWidth = stateView.getMeasuredWidth();
		stateHeight = stateView.getMeasuredHeight();
		
		lineHeight = 1;
		// Only the icon height sets the row height, and the name and state are centred in it. For
		// example, a 48 px icon with 16 px padding gives 48 + 1 + 32 = 81.
		viewHeight = iconHeight+lineHeight+itemPadding*2;
		layoutRects();
		
		setMeasuredDimension(screenWidth, viewHeight);
	}

	/**
	 * Reads viewHeight, so it must run after viewHeight is set. The order inside matters too: the
	 * name starts from iconRect.right and the divider starts from nameRect.left.
	 */
	private void layoutRects() {
		iconRect.top = itemPadding;
		iconRect.left = itemPadding;
		iconRect.bottom = iconRect.top + iconHeight;
		iconRect.right = iconRect.left + iconWidth;
		
		// Centred vertically with integer division. For example, viewHeight 81 and nameHeight 30
		// give top 25 and bottom 55.
		nameRect.top = (viewHeight - nameHeight) / 2;
		nameRect.bottom = nameRect.top + nameHeight;
		nameRect.left = iconRect.right + itemPadding;
		nameRect.right = nameRect.left + nameWidth;
		
		stateRect.top = (viewHeight - stateHeight) / 2;
		stateRect.bottom = stateRect.top + stateHeight;
		// Anchored to the right edge, so the left edge comes from the measured width. For example,
		// 1080 - 16 = 1064, and a width of 100 gives left 964.
		stateRect.right = screenWidth - itemPadding;
		stateRect.left = stateRect.right - stateWidth;
		
		lineRect.bottom = viewHeight;
		lineRect.top = lineRect.bottom - lineHeight;
		// The divider starts under the name text, not under the icon, and runs to the display
		// edge.
		lineRect.left = nameRect.left;
		lineRect.right = screenWidth;
	}

	public void setItemImage(int resId) {
		iconView.setImageResource(resId);
	}

	public void setItemName(int resId) {
		nameView.setText(resId);
	}
	
	public void setItemBindState(boolean isBind){
		if(isBind){
			stateView.setVisibility(View.VISIBLE);
			stateView.setText(R.string.bind_bound);
		}else{
			// INVISIBLE keeps the label's slot in the layout, and onMeasure still measures it, so
			// the row geometry does not change.
			stateView.setVisibility(View.INVISIBLE);
		}
	}
}
