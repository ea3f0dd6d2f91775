/*
 * Builds the back layer of a system-message row: a background view filling the row and a delete
 * label centred on it. The width is a fixed dimension resource, and the height is taken from the
 * incoming height spec. Both rects are computed only while screenWidth or viewHeight is zero, and
 * later passes reuse them. getBgView exposes the background view.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

public class SystemMessageItemBackView extends BaseLayout {
	private TextView deleteView;
	private View bgView;

	private int deleteWidth;
	private int deleteHeight;
	private Rect deleteRect;
	private Rect bgRect;

	public SystemMessageItemBackView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initListeners(Context context) {
	}

	@Override
	public void initRects(Context context) {
		deleteRect = new Rect();
		bgRect = new Rect();

	}

	@Override
	public void initAttributes(Context context) {
		// The width comes from a dimension resource, rounded to whole pixels, and not from the
		// display. onMeasure reports this width.
		screenWidth = getResources().getDimensionPixelSize(
				R.dimen.ll_person_setting_system_message_delete_width);

	}

	@Override
	public void initViews(Context context) {
		LayoutInflater.from(context).inflate(
				R.layout.activity_system_message_item_back_view, this);
		deleteView = (TextView) findViewById(R.id.tv_person_setting_system_message_delete);
		bgView = findViewById(R.id.bg_view);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		deleteView.layout(deleteRect.left, deleteRect.top, deleteRect.right,
				deleteRect.bottom);
		bgView.layout(bgRect.left, bgRect.top, bgRect.right, bgRect.bottom);
	}

	private void measureDelete() {
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		deleteView.measure(widthSpec, heightSpec);
		deleteWidth = deleteView.getMeasuredWidth();
		deleteHeight = deleteView.getMeasuredHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the size of the height spec is read; its mode is ignored. If that size is 0,
		// viewHeight stays 0 and the block below runs again on the next pass.
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int oldWidth = screenWidth;
		final int oldHeight = viewHeight;
		if (oldWidth == 0 || oldHeight == 0) {
			viewHeight = heightSize;
			measureDelete();
			final int deleteWidthSpec = MeasureSpec.makeMeasureSpec(
					deleteWidth, MeasureSpec.EXACTLY);
			// The label is measured to the full row height, but its rect uses the natural
			// deleteHeight taken from measureDelete.
			final int deleteHeightSpec = MeasureSpec.makeMeasureSpec(
					viewHeight, MeasureSpec.EXACTLY);
			deleteView.measure(deleteWidthSpec, deleteHeightSpec);

			layoutDeleteRect();
			// Both layout methods read viewHeight, so it has to be assigned first in this block.
			layoutBgRect();
		}

		setMeasuredDimension(screenWidth, viewHeight);
	}

	private void layoutDeleteRect() {
		// Centred in both directions. For example, viewHeight 120 with deleteHeight 40 gives top
		// 40, and width 200 with deleteWidth 80 gives left 60.
		deleteRect.top = (viewHeight - deleteHeight) / 2;
		deleteRect.bottom = deleteRect.top + deleteHeight;
		deleteRect.left = (screenWidth - deleteWidth) / 2;
		deleteRect.right = deleteRect.left + deleteWidth;
	}

	private void layoutBgRect() {
		bgRect.top = 0;
		bgRect.bottom = viewHeight;
		bgRect.left = 0;
		bgRect.right = screenWidth;
	}

	public View getBgView() {
		return bgView;
	}
}
