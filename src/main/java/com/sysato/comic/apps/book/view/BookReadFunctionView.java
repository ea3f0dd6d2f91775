/*
 * Splits the display width into three cells: previous episode on the left, next episode on the
 * right and page text between them. All three are as tall as the measured previous-episode item.
 * The width comes from the default display metrics read in initAttributes, not from the measure
 * spec. The rects are computed once in onMeasure and applied in onLayout.
 */
package com.sysato.comic.apps.book.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;
import com.sysato.comic.layouts.DockBarItemView;

/**
 * 阅读页的上一话、下一话和页码
 */
public class BookReadFunctionView extends BaseLayout {

	public DockBarItemView lastEpisodeView;
	public DockBarItemView nextEpisodeView;
	private TextView pageText;

	/**
	 * A quarter of the width that remains after the two edge paddings.
	 */
	private int itemWidth;
	private int itemHeight;
	private int pageWidth;
	private int pageHeight;

	private int edgePadding;
	private Rect lastRect;
	private Rect nextRect;
	private Rect pageRect;

	public BookReadFunctionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.color.title_background_color);
	}

	@Override
	public void initListeners(Context context) {
		edgePadding = (int) context.getResources().getDimension(R.dimen.padding_middle);
	}

	@Override
	public void initRects(Context context) {
		lastRect = new Rect();
		nextRect = new Rect();
		pageRect = new Rect();
	}

	@Override
	public void initAttributes(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// With screenWidth already non-zero, onMeasure takes its first-pass branch only while
		// viewHeight is 0.
		screenWidth = metrics.widthPixels;
	}

	@Override
	public void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.activity_book_read_function_view, this);
		lastEpisodeView = (DockBarItemView) findViewById(R.id.book_read_last_episode_view);
		nextEpisodeView = (DockBarItemView) findViewById(R.id.book_read_next_episode_view);
		pageText = (TextView) findViewById(R.id.book_read_page_view);
		lastEpisodeView.setIcon(R.drawable.read_last_episode_selector);
		nextEpisodeView.setIcon(R.drawable.read_next_episode_selector);
		lastEpisodeView.setText(R.string.book_read_last_episode_text);
		nextEpisodeView.setText(R.string.book_read_next_episode_text);

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		layoutView(lastEpisodeView, lastRect);
		layoutView(nextEpisodeView, nextRect);
		layoutView(pageText, pageRect);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (screenWidth == 0 || viewHeight == 0) {
			// Width 1080 and edgePadding 24 give itemWidth (1080 - 48) / 4 = 258 and pageWidth
			// 1080 - 48 - 516 = 516. The cells then span 24-282, 282-798 and 798-1056.
			itemWidth = (screenWidth - (edgePadding << 1)) >> 2;
			measureUnspecified(lastEpisodeView);
			// The previous-episode item's natural height sets the height of the bar and of every
			// cell.
			itemHeight = lastEpisodeView.getMeasuredHeight();
			pageWidth = screenWidth - (edgePadding << 1) - (itemWidth << 1);
			measureUnspecified(pageText);
			pageHeight = itemHeight;
			viewHeight = itemHeight;

			lastRect.left = edgePadding;
			lastRect.right = lastRect.left + itemWidth;
			lastRect.top = 0;
			lastRect.bottom = lastRect.top + itemHeight;

			pageRect.left = lastRect.right;
			pageRect.right = pageRect.left + pageWidth;
			pageRect.top = 0;
			pageRect.bottom = pageRect.top + itemHeight;

			// pageWidth absorbs the remainder of the division by four, so this right-anchored cell
			// always meets the page cell with no gap.
			nextRect.right = screenWidth - edgePadding;
			nextRect.left = nextRect.right - itemWidth;
			nextRect.top = lastRect.top;
			nextRect.bottom = nextRect.top + itemHeight;
		}
		measureView(lastEpisodeView, itemWidth, itemHeight);
		measureView(nextEpisodeView, itemWidth, itemHeight);
		measureView(pageText, pageWidth, pageHeight);

		// Always reports the display width, whatever the parent offers.
		setMeasuredDimension(screenWidth, viewHeight);
	}
}
