/*
 * Builds a clickable single-row item with a title on the left and a "more" label at the right
 * edge, positioned by hand instead of through layout params. measureContent caches each child's
 * natural size and the row height. layoutContent turns those sizes into rectangles. onMeasure and
 * onLayout then apply the cached sizes and rectangles to the children, so both rely on those
 * values being filled first.
 */
package com.sysato.community.layout.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.community.view.BaseLayout;

public class CMItem extends BaseLayout {
	private int titleHeight;
	private int titleWidth;
	private Rect titleRect;

	private int moreHeight;
	private int moreWidth;
	private Rect moreRect;

	private int itemHeight;

	public TextView title;
	public TextView more;

	public CMItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.community_layout_community_item, this);

		title = (TextView) findView(com.book.fiction.R.id.title);
		more = (TextView) findView(R.id.more);

		// The theme's borderless selectable drawable becomes the foreground, so press feedback is
		// drawn over the children. The TypedArray is recycled once index 0 has been read, and
		// setClickable lets the item take clicks and show that pressed state.
		TypedArray array = context.obtainStyledAttributes(
				new int[]{com.book.fiction.R.attr.selectableItemBackgroundBorderless});
		Drawable foreground = array.getDrawable(0);
		array.recycle();
		setForeground(foreground);

		setClickable(true);
	}

	@Override
	public void setupViews() {
		titleRect = new Rect();
		moreRect = new Rect();
	}

	@Override
	public void layoutContent(boolean changed, int left, int top, int right, int bottom) {
		// The title is inset by paddingXLarge from the left and paddingLarge from the top. Because
		// the row height is titleHeight plus paddingLarge above and below, the title also ends up
		// vertically centred. Example: with paddingLarge 16 and titleHeight 40, the row is 72
		// tall, and a 30-tall "more" label gets top (72 - 30) / 2 = 21.
		titleRect.left = paddingXLarge;
		titleRect.top = paddingLarge;
		titleRect.right = titleRect.left + titleWidth;
		titleRect.bottom = titleRect.top + titleHeight;

		// "more" sits at the right edge, vertically centred in the item
		moreRect.left = measuredWidth - paddingXLarge - moreWidth;
		moreRect.top = (itemHeight - moreHeight) / 2;
		moreRect.right = moreRect.left + moreWidth;
		moreRect.bottom = moreRect.top + moreHeight;
	}

	@Override
	public void measureContent() {
		measureUnspecified(title);
		titleWidth = title.getMeasuredWidth();
		titleHeight = title.getMeasuredHeight();

		measureUnspecified(more);
		moreWidth = more.getMeasuredWidth();
		moreHeight = more.getMeasuredHeight();

		itemHeight = titleHeight + paddingLarge * 2;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		layoutChild(title, titleRect);
		layoutChild(more, moreRect);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Each child is fixed at exactly its cached natural size, so what the children report
		// matches the rectangles from layoutContent.
		measureExactly(title, titleWidth, titleHeight);
		measureExactly(more, moreWidth, moreHeight);

		setMeasuredDimension(measuredWidth, itemHeight);
	}
}
