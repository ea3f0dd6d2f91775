/*
 * Lays out a room card: an image as wide as the item, a status badge over the image's top-right
 * corner, and a title and a content text stacked below the image. measureContent fixes the image
 * height from the item width, measures the texts, and sums the heights. layoutContent builds
 * rectangles from those values. onMeasure re-measures each child at exactly its cached size, and
 * onLayout places it, so both depend on the earlier passes for the current width.
 */
package com.sysato.community.layout.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.community.view.BaseLayout;

public class GameRoomItem extends BaseLayout {
	private int imageWidth;
	private int imageHeight;
	private Rect imageRect;

	private int statusWidth;
	private int statusHeight;
	private Rect statusRect;

	private int titleWidth;
	private int titleHeight;
	private Rect titleRect;

	private int contentWidth;
	private int contentHeight;
	private Rect contentRect;

	private int totalHeight;

	public ImageView video;
	public TextView status;
	public TextView title;
	public TextView content;

	public GameRoomItem(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.community_layout_game_room_item, this);

		// The field named video holds the image view that is placed in imageRect.
		video = (ImageView) findViewById(R.id.video);
		status = (TextView) findViewById(R.id.status);
		title = (TextView) findViewById(com.book.fiction.R.id.title);
		content = (TextView) findViewById(com.book.fiction.R.id.content);

		// The theme's borderless selectable drawable is drawn as the foreground for press
		// feedback, and the TypedArray is recycled after index 0 is read.
		TypedArray array = context.obtainStyledAttributes(
				new int[]{com.book.fiction.R.attr.selectableItemBackgroundBorderless});
		Drawable foreground = array.getDrawable(0);
		array.recycle();
		setForeground(foreground);

		setClickable(true);
	}

	@Override
	public void setupViews() {
		imageRect = new Rect();
		statusRect = new Rect();
		titleRect = new Rect();
		contentRect = new Rect();
	}

	@Override
	public void layoutContent(boolean changed, int left, int top, int right, int bottom) {
		imageRect.left = 0;
		imageRect.right = imageRect.left + imageWidth;
		imageRect.top = 0;
		imageRect.bottom = imageRect.top + imageHeight;

		// the status badge sits inside the top-right corner of the image
		statusRect.right = imageRect.right - paddingSmall;
		statusRect.left = statusRect.right - statusWidth;
		// The top is measured from the item's top, which is also the image's top, so the badge is
		// inset paddingSmall from both the top and right edges of the image.
		statusRect.top = paddingSmall;
		statusRect.bottom = statusRect.top + statusHeight;

		titleRect.left = 0;
		titleRect.right = titleRect.left + titleWidth;
		// The title starts right at the image's bottom, and content starts at the title's bottom,
		// with no gaps.
		titleRect.top = imageRect.bottom;
		titleRect.bottom = titleRect.top + titleHeight;

		contentRect.left = 0;
		contentRect.right = contentRect.left + contentWidth;
		contentRect.top = titleRect.bottom;
		contentRect.bottom = contentRect.top + contentHeight;
	}

	@Override
	public void measureContent() {
		imageWidth = measuredWidth;
		// Example: a 520-wide item gets a 290-tall image (520 * 29 / 52). For 521, 15109 / 52
		// truncates to 290 as well.
		imageHeight = measuredWidth * 29 / 52;

		titleWidth = measuredWidth;
		title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(-1, MeasureSpec.UNSPECIFIED));
		titleHeight = title.getMeasuredHeight();

		contentWidth = measuredWidth;
		// Content wraps at the full item width, and its height grows with the text.
		content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(-1, MeasureSpec.UNSPECIFIED));
		contentHeight = content.getMeasuredHeight();

		// Both specs are unspecified, so the badge takes its natural size and is not limited to
		// the image width.
		status.measure(MeasureSpec.makeMeasureSpec(-1, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(-1, MeasureSpec.UNSPECIFIED));
		statusHeight = status.getMeasuredHeight();
		statusWidth = status.getMeasuredWidth();

		// The badge overlays the image, so it adds nothing to the height, and no padding is
		// included.
		totalHeight = imageHeight + titleHeight + contentHeight;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The rectangles used below are filled by layoutContent, which must have run by the time
		// super.onLayout returns.
		super.onLayout(changed, left, top, right, bottom);

		video.layout(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
		status.layout(statusRect.left, statusRect.top, statusRect.right, statusRect.bottom);
		title.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
		content.layout(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		video.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
		status.measure(MeasureSpec.makeMeasureSpec(statusWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(statusHeight, MeasureSpec.EXACTLY));
		title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
		content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));

		setMeasuredDimension(measuredWidth, totalHeight);
	}
}
