/*
 * Builds the front layer of a system-message row on a white background: a title at the top left
 * with a read-status icon at the right, wrapped content below, a date under the content aligned to
 * the icon's right edge, and a two-pixel divider. onMeasure computes everything only while
 * screenWidth or viewHeight is zero. It loads the icon size first, then measures the title (capped
 * by the icon), the content (wrapped) and the date. It then builds the rects in order of what they
 * depend on and sums the final height. bgView covers the row down to the date, and getBgView
 * exposes it.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

public class SystemMessageItemFontView extends BaseLayout {
	private TextView titleView;
	private TextView contentView;
	private TextView dateView;
	private ImageView readStatusView;
	private View lineView;
	private View bgView;

	private int titleWidth;
	private int titleHeight;
	private Rect titleRect;
	private int contentWidth;
	private int contentHeight;
	private Rect contentRect;
	private int dateWidth;
	private int dateHeight;
	private Rect dateRect;
	private Rect lineRect;
	private Rect bgRect;
	private Rect iconRect;

	private int titleMarginLeft;
	private int titleMarginTop;
	private int readStatusMargin;
	private int titleMarginBottom;
	private int iconWidth;
	private int iconHeight;

	public SystemMessageItemFontView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initListeners(Context context) {
		final Resources resources = context.getResources();
		// getDimensionPixelSize rounds each margin to whole pixels, and the title, icon and
		// content rects all read these margins.
		titleMarginLeft = resources
				.getDimensionPixelSize(R.dimen.tv_person_setting_system_message_title_margin_left);
		titleMarginTop = resources
				.getDimensionPixelSize(R.dimen.tv_person_setting_system_message_title_margin_top);
		titleMarginBottom = resources
				.getDimensionPixelSize(R.dimen.tv_person_setting_system_message_title_margin_bottom);
		readStatusMargin = resources
				.getDimensionPixelSize(R.dimen.iv_person_setting_system_message_read_status_margin);

	}

	@Override
	public void initRects(Context context) {
		titleRect = new Rect();
		contentRect = new Rect();
		dateRect = new Rect();
		lineRect = new Rect();
		bgRect = new Rect();
		iconRect = new Rect();

	}

	@Override
	public void initAttributes(Context context) {
		final WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		final DisplayMetrics outMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;

	}

	@Override
	public void initViews(Context context) {
		this.setBackgroundColor(Color.WHITE);
		LayoutInflater.from(context).inflate(
				R.layout.activity_system_message_item_font_view, this);
		readStatusView = (ImageView) findViewById(R.id.iv_person_setting_system_message_read_status);
		titleView = (TextView) findViewById(R.id.tv_person_setting_system_message_title);
		contentView = (TextView) findViewById(R.id.tv_person_setting_system_message_content);
		dateView = (TextView) findViewById(R.id.tv_person_setting_system_message_tiem);
		lineView = findViewById(R.id.view_person_setting_system_message_item_line);
		bgView = findViewById(R.id.bg_view);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		titleView.layout(titleRect.left, titleRect.top, titleRect.right,
				titleRect.bottom);
		readStatusView.layout(iconRect.left, iconRect.top, iconRect.right,
				iconRect.bottom);
		contentView.layout(contentRect.left, contentRect.top, contentRect.right,
				contentRect.bottom);
		dateView.layout(dateRect.left, dateRect.top, dateRect.right,
				dateRect.bottom);
		lineView.layout(lineRect.left, lineRect.top, lineRect.right,
				lineRect.bottom);
		bgView.layout(bgRect.left, bgRect.top, bgRect.right, bgRect.bottom);
		
	}

	private void measureTitle() {
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		titleView.measure(widthSpec, heightSpec);
		titleWidth = titleView.getMeasuredWidth();
		titleHeight = titleView.getMeasuredHeight();
		// The title is capped so it does not reach the icon. For example, 1080 - 48 - 24 - 24 gives
		// 984. iconWidth must already be loaded.
		if (titleWidth > screenWidth - iconWidth - readStatusMargin - titleMarginLeft) {
			titleWidth = screenWidth - iconWidth - readStatusMargin - titleMarginLeft ;
		}
		measureView(titleView, titleWidth, titleHeight);
	}

	private void layoutTitleRect() {
		titleRect.left = titleMarginLeft;
		titleRect.right = titleRect.left + titleWidth;
		titleRect.top = titleMarginTop;
		// The bottom margin is counted inside the title rect, so the content, which starts at
		// titleRect.bottom, sits below that margin.
		titleRect.bottom = titleRect.top + titleHeight + titleMarginBottom;
	}

	private void measureContent() {
		// The content keeps titleMarginLeft on both sides. AT_MOST lets the text wrap within that
		// width, and only the resulting height is kept. For example, 1080 - 2 * 24 = 1032.
		contentWidth = screenWidth - titleMarginLeft * 2;
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(contentWidth ,
				View.MeasureSpec.AT_MOST);
		final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		contentView.measure(widthSpec, heightSpec);
		contentHeight = contentView.getMeasuredHeight();
	}

	private void layoutContentRect() {
		contentRect.left = titleRect.left;
		contentRect.right = contentRect.left + contentWidth;
		contentRect.top = titleRect.bottom;
		contentRect.bottom = contentRect.top + contentHeight;
	}

	private void measureDate() {
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		dateView.measure(widthSpec, heightSpec);
		dateWidth = dateView.getMeasuredWidth();
		dateHeight = dateView.getMeasuredHeight();
	}

	private void layoutDateRect() {
		// The date's right edge is taken from iconRect, so layoutIconRect must run before this
		// method.
		dateRect.right = iconRect.right;
		dateRect.left = dateRect.right - dateWidth;
		dateRect.top = contentRect.bottom;
		dateRect.bottom = dateRect.top + dateHeight;
	}

	private void layoutLineRect() {
		lineRect.left = contentRect.left;
		lineRect.right = screenWidth;
		lineRect.top = dateRect.bottom;
		// The divider is 2 pixels high, which matches the + 2 in viewHeight.
		lineRect.bottom = lineRect.top + 2;
	}

	private void layoutBgRect() {
		bgRect.left = 0;
		bgRect.right = screenWidth;
		bgRect.top = 0;
		// The background ends at the date, so the divider below it is not covered.
		bgRect.bottom = dateRect.bottom;
	}

	private void layoutIconRect() {
		iconRect.right = screenWidth - readStatusMargin;
		iconRect.left = iconRect.right - iconWidth;
		// The icon is centred within the span from 0 to titleRect.bottom, which includes the title
		// margins. For example, a bottom of 100 and an icon of 20 give top 40.
		iconRect.top = (titleRect.bottom - iconHeight) / 2;
		iconRect.bottom = iconRect.top + iconHeight;
	}

	private void loadIconSize() {
		// The size comes from the drawable currently set. The layout must give readStatusView an
		// image, or getDrawable returns null.
		final Drawable icon = readStatusView.getDrawable();
		iconWidth = icon.getIntrinsicWidth();
		iconHeight = icon.getIntrinsicHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int oldWidth = screenWidth;
		final int oldHeight = viewHeight;
		if (oldWidth == 0 || oldHeight == 0) {
			// This must come first, because measureTitle uses iconWidth for its cap and
			// layoutIconRect uses both icon sizes.
			loadIconSize();
			measureTitle();
			measureContent();
			final int contentSpecWidth = MeasureSpec.makeMeasureSpec(
					contentWidth, MeasureSpec.EXACTLY);
			final int contentSpecHeight = MeasureSpec.makeMeasureSpec(
					contentHeight, MeasureSpec.EXACTLY);
			// Re-measuring with EXACTLY fixes the content's measured width at contentWidth rather
			// than the wrapped line width, matching contentRect.
			contentView.measure(contentSpecWidth, contentSpecHeight);
			measureDate();
			final int dateSpecWidth = MeasureSpec.makeMeasureSpec(dateWidth,
					MeasureSpec.EXACTLY);
			final int dateSpecHeight = MeasureSpec.makeMeasureSpec(dateHeight,
					MeasureSpec.EXACTLY);
			dateView.measure(dateSpecWidth, dateSpecHeight);
			layoutTitleRect();
			layoutIconRect();
			layoutContentRect();
			layoutDateRect();
			layoutLineRect();
			layoutBgRect();
			// This equals lineRect.bottom, the stacked heights of the title, content, date and
			// divider. For example, 24 + 12 + 40 + 80 + 30 + 2 = 188.
			viewHeight = titleMarginTop + titleMarginBottom + titleHeight
					+ contentHeight + dateHeight + 2;
		}

		setMeasuredDimension(screenWidth, viewHeight);
	}

	public View getBgView() {
		return bgView;
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setContent(String content) {
		contentView.setText(content);
	}

	public void setDate(String date) {
		dateView.setText(date);
	}

	/**
	 * The drawable is swapped, but iconWidth and iconHeight keep the size loaded on the cached
	 * measure pass.
	 */
	public void setReadStatus(boolean isRead) {
		if (isRead) {
			readStatusView
					.setImageResource(R.drawable.person_system_message_read);
		} else {
			readStatusView
					.setImageResource(R.drawable.person_system_message_no_read);
		}
	}

}
