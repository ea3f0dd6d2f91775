/*
 * Lays out a settings row with a name at the left, and at the right a content text, a switch and a
 * notice-count layout that share the same right-hand area, plus a one-pixel divider along the
 * bottom starting under the name. onMeasure works out natural child sizes and all rects only while
 * screenWidth or viewHeight is zero. On every pass it then re-measures each child with EXACTLY
 * specs built from the stored sizes. The text setters call resetLayout after changing text, while
 * the hide methods change visibility only.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

public class SettingsItemView extends BaseLayout {
	/**
	 * These four paddings are pixel sizes loaded in initListeners, and the layout* methods read
	 * them.
	 */
	private int linePaddingTop;
	private int textPaddingLeft;
	private int textPaddingTop;
	private int contentPaddingRight;
	
	private int switchWidth;
	private int switchHeight;
	private Rect switchRect;
	private int noticeWidth;
	private int noticeHeight;
	private Rect noticeRect;
	private int lineWidth;
	private int lineHeight;
	private Rect lineRect;
	
	private int nameWidth;
	private int nameHeight;
	private Rect nameRect;
	private int contentWidth;
	private int contentHeight;
	private Rect contentRect;
	
	private TextView nameView;
	private TextView contentView;
	private Switch switchView;
	private ImageView lineView;
	private LinearLayout noticeLayout;
	private TextView noticeNumView;
	/**
	 * Shifts the switch and the notice left from the content's right edge.
	 */
	private int rightInset;
	
	@Override
	public void initListeners(Context context) {
		final Resources resources = context.getResources();
		// The float dimension is truncated to whole pixels by the cast.
		textPaddingLeft = (int) resources.getDimension(R.dimen.settings_text_padding_left);
		textPaddingTop = (int) resources.getDimension(R.dimen.settings_text_padding_top);
		contentPaddingRight = (int) resources.getDimension(R.dimen.settings_content_padding_right);
		linePaddingTop = (int) resources.getDimension(R.dimen.settings_line_padding_top);
	}

	@Override
	public void initRects(Context context) {
		nameRect = new Rect();
		contentRect = new Rect();
		switchRect = new Rect();
		lineRect = new Rect();
		noticeRect=new Rect();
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
		LayoutInflater.from(context).inflate(
				R.layout.activity_settings_item_view, this);
		nameView = (TextView) findViewById(R.id.settings_name_view);
		contentView = (TextView) findViewById(R.id.settings_content_view);
		// Alpha 191 of 255, about 75% opaque, over a green colour.
		contentView.setTextColor(Color.argb(191, 0, 196, 124));
		switchView = (Switch) findViewById(R.id.settings_switch_view);
		lineView = (ImageView) findViewById(R.id.settings_line_view);
		noticeLayout = (LinearLayout) findViewById(R.id.settings_notice_num_layout_view);
		noticeNumView = (TextView) findViewById(R.id.settings_notice_num_view);
	}

	public SettingsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.list_item_selector);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		nameView.layout(nameRect.left, nameRect.top, nameRect.right,
				nameRect.bottom);
		contentView.layout(contentRect.left, contentRect.top, contentRect.right,
				contentRect.bottom);
		switchView.layout(switchRect.left, switchRect.top, switchRect.right,
				switchRect.bottom);
		lineView.layout(lineRect.left, lineRect.top, lineRect.right,
				lineRect.bottom);
		noticeLayout.layout(noticeRect.left, noticeRect.top, noticeRect.right,
				noticeRect.bottom);
	}

	/**
	 * Each measure* helper uses UNSPECIFIED in both directions, so the child reports its natural
	 * size, and stores that size for the rects.
	 */
	private void measureName() {
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		nameView.measure(widthSpec, heightSpec);
		nameWidth = nameView.getMeasuredWidth();
		nameHeight = nameView.getMeasuredHeight();
	}

	private void layoutNameRect() {
		// The chained assignment sets both edges, and the next line moves right to left +
		// nameWidth.
		nameRect.right = nameRect.left = textPaddingLeft;
		nameRect.right = nameRect.left + nameWidth;
		// The shift halves the free space to centre the name vertically. For example, viewHeight
		// 100 and nameHeight 40 give top 30 and bottom 70.
		nameRect.top = (viewHeight - nameHeight) >> 1;
		nameRect.bottom = nameRect.top + nameHeight;
	}

	private void measureContent() {
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		contentView.measure(widthSpec, heightSpec);
		contentWidth = contentView.getMeasuredWidth();
		contentHeight = contentView.getMeasuredHeight();
	}

	private void layoutContentRect() {
		// Right-anchored to contentPaddingRight from the display edge. For example, 1080 - 32 =
		// 1048, and a width of 200 gives left 848.
		contentRect.right = contentRect.left = screenWidth - contentPaddingRight;
		contentRect.left = contentRect.right - contentWidth;
		// The content takes the name's vertical span rather than its own height, so the two text
		// lines share a top and bottom.
		contentRect.top = nameRect.top;
		contentRect.bottom = nameRect.bottom;
	}

	private void measureSwitch() {
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		switchView.measure(widthSpec, heightSpec);
		switchWidth = switchView.getMeasuredWidth();
		switchHeight = switchView.getMeasuredHeight();
	}

	private void layoutSwitchRect() {
		// Reads contentRect.right, so layoutContentRect must run first. The switch and the notice
		// get the same right edge and overlap the content area, so which of them shows is decided
		// through the hide methods.
		switchRect.right = contentRect.right-rightInset;
		switchRect.left = switchRect.right - switchWidth;
		// Top-aligned with the name instead of centred. Because viewHeight is built around
		// switchHeight, the switch sits close to the row's main height.
		switchRect.top = nameRect.top;
		switchRect.bottom = switchRect.top + switchHeight;
	}

	private void measureNotice() {
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		noticeLayout.measure(widthSpec, heightSpec);
		noticeWidth = noticeLayout.getMeasuredWidth();
		noticeHeight = noticeLayout.getMeasuredHeight();
	}
	
	private void layoutNoticeRect(){
		noticeRect.right = contentRect.right-rightInset;
		noticeRect.left = noticeRect.right - noticeWidth;
		// The notice is centred in the whole row height, including the divider pixel.
		int topOffset = viewHeight - noticeHeight;
		noticeRect.top = topOffset >> 1;
		noticeRect.bottom = noticeRect.top + noticeHeight;
	}

	private void measureLine() {
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		// The line's size comes from fixed values rather than from this measure result: the width
		// runs from textPaddingLeft to the display edge and the height is 1.
		lineView.measure(widthSpec, heightSpec);
		lineWidth = screenWidth - textPaddingLeft;
		lineHeight = 1;
	}

	private void layoutLineRect() {
		lineRect.right = screenWidth;
		// Right-anchored at the display edge, so the left edge equals textPaddingLeft and lines up
		// with the name.
		lineRect.left = lineRect.right - lineWidth;
		lineRect.bottom = viewHeight;
		lineRect.top = lineRect.bottom - lineHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int oldWidth = screenWidth;
		final int oldHeight = viewHeight;
		// Sizes and rects are computed only while screenWidth or viewHeight is 0, that is on the
		// first pass and after a text setter resets the layout.
		if (oldWidth == 0 || oldHeight == 0) {
			measureName();
			measureContent();
			measureSwitch();
			measureLine();
			measureNotice();
			// Must be set after the measure* calls, because it uses switchHeight and lineHeight,
			// and before the layout* calls, which read it. For example, 20 + 60 + 20 + 1 = 101.
			viewHeight = textPaddingTop + switchHeight + linePaddingTop
					+ lineHeight;
			layoutNameRect();
			layoutContentRect();
			layoutSwitchRect();
			layoutLineRect();
			layoutNoticeRect();
		}
		// Runs on every pass, cached or not, so each child's measured size matches the rect that
		// onLayout gives it.
		final int nameSpecWidth = MeasureSpec.makeMeasureSpec(nameWidth,
				MeasureSpec.EXACTLY);
		final int nameSpecHeight = MeasureSpec.makeMeasureSpec(nameHeight,
				MeasureSpec.EXACTLY);
		nameView.measure(nameSpecWidth, nameSpecHeight);

		final int contentSpecWidth = MeasureSpec.makeMeasureSpec(contentWidth,
				MeasureSpec.EXACTLY);
		final int contentSpecHeight = MeasureSpec.makeMeasureSpec(contentHeight,
				MeasureSpec.EXACTLY);
		contentView.measure(contentSpecWidth, contentSpecHeight);

		final int switchSpecWidth = MeasureSpec.makeMeasureSpec(switchWidth,
				MeasureSpec.EXACTLY);
		final int switchSpecHeight = MeasureSpec.makeMeasureSpec(switchHeight,
				MeasureSpec.EXACTLY);
		switchView.measure(switchSpecWidth, switchSpecHeight);

		final int lineSpecWidth = MeasureSpec.makeMeasureSpec(lineWidth,
				MeasureSpec.EXACTLY);
		final int lineSpecHeight = MeasureSpec.makeMeasureSpec(lineHeight,
				MeasureSpec.EXACTLY);
		lineView.measure(lineSpecWidth, lineSpecHeight);
		
		final int noticeSpecWidth = MeasureSpec.makeMeasureSpec(noticeWidth,
				MeasureSpec.EXACTLY);
		final int noticeSpecHeight = MeasureSpec.makeMeasureSpec(noticeHeight,
				MeasureSpec.EXACTLY);
		noticeLayout.measure(noticeSpecWidth, noticeSpecHeight);
		
		// The row reports the display width whatever widthMeasureSpec asks for.
		setMeasuredDimension(screenWidth, viewHeight);
	}

	public final void setNameText(int resId) {
		nameView.setText(resId);
		resetLayout();
	}
	public final void setNameText(String name) {
		nameView.setText(name);
		resetLayout();
	}
	public final void setContentText(String text) {
		contentView.setText(text);
		resetLayout();
	}
	public final void setNoticeNumText(String text){
		noticeNumView.setText(text);
		resetLayout();
	}

	public final void setChecked(boolean isChecked) {
		// There is no resetLayout here, because only the checked state changes and no text does.
		switchView.setChecked(isChecked);
	}

	public final void setCheckListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
		// A CompoundButton listener also fires when setChecked changes the state from code.
		switchView.setOnCheckedChangeListener(onCheckedChangeListener);
	}
	
	public final void hideSwitch(){
		// GONE only stops drawing; onLayout still assigns the view its rect and onMeasure still
		// measures it.
		switchView.setVisibility(View.GONE);
	}
	public final void hideContent(){
		contentView.setVisibility(View.GONE);
	}
	public final void hideNotice(){
		noticeLayout.setVisibility(View.GONE);
	}
}
