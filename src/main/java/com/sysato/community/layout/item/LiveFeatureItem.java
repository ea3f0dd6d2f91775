/*
 * Lays out a feature card: an image as wide as the item, an icon in the image's top-right corner,
 * a date inset from its bottom-right corner, and a title and content stacked below the image.
 * measureContent derives the image and icon sizes from the item width, measures the texts, and
 * sums the heights. layoutContent turns those into rectangles. onMeasure and onLayout then apply
 * them to each child in turn, so the cached fields must be current before either runs.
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

public class LiveFeatureItem extends BaseLayout {
	/**
	 * This copy of measuredWidth is shared as the width of the image, title and content.
	 */
	private int width;

	private int imageHeight;
	private Rect imageRect;

	/**
	 * This is set from paddingSmall in measureContent and insets the date from the image's right
	 * and bottom edges.
	 */
	private int margin;

	private int iconWidth;
	private int iconHeight;
	private Rect iconRect;

	private int dateWidth;
	private int dateHeight;
	private Rect dateRect;

	private int titleWidth;
	private int titleHeight;
	private Rect titleRect;

	private int contentWidth;
	private int contentHeight;
	private Rect contentRect;

	private int totalHeight;

	public ImageView image;
	public ImageView icon;
	public TextView date;
	public TextView title;
	public TextView content;

	public LiveFeatureItem(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.community_item_live, this);

		image = (ImageView) findViewById(com.book.fiction.R.id.image);
		icon = (ImageView) findViewById(com.book.fiction.R.id.icon);
		date = (TextView) findViewById(R.id.date);
		title = (TextView) findViewById(com.book.fiction.R.id.title);
		content = (TextView) findViewById(com.book.fiction.R.id.content);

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
		iconRect = new Rect();
		dateRect = new Rect();
		titleRect = new Rect();
		contentRect = new Rect();
	}

	@Override
	public void layoutContent(boolean changed, int left, int top, int right, int bottom) {
		imageRect.left = 0;
		imageRect.top = 0;
		imageRect.right = imageRect.left + width;
		imageRect.bottom = imageRect.top + imageHeight;

		// The icon sits flush in the image's top-right corner, with no inset.
		iconRect.right = imageRect.right;
		iconRect.left = iconRect.right - iconWidth;
		iconRect.top = imageRect.top;
		iconRect.bottom = iconRect.top + iconHeight;

		// The date is anchored by its right and bottom edges, so longer or taller text grows up
		// and to the left over the image.
		dateRect.right = imageRect.right - margin;
		dateRect.left = dateRect.right - dateWidth;
		dateRect.bottom = imageRect.bottom - margin;
		dateRect.top = dateRect.bottom - dateHeight;

		// The title and content stack directly under the image, left-aligned with it, with no
		// gaps.
		titleRect.left = imageRect.left;
		titleRect.right = titleRect.left + titleWidth;
		titleRect.top = imageRect.bottom;
		titleRect.bottom = titleRect.top + titleHeight;

		contentRect.left = imageRect.left;
		contentRect.right = contentRect.left + contentWidth;
		contentRect.top = titleRect.bottom;
		contentRect.bottom = contentRect.top + contentHeight;
	}

	@Override
	public void measureContent() {
		margin = paddingSmall;

		width = measuredWidth;
		// Example: a 670-wide item gets a 380-tall image (670 * 38 / 67).
		imageHeight = width * 38 / 67;

		icon.measure(MeasureSpec.makeMeasureSpec(-1, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(-1, MeasureSpec.UNSPECIFIED));
		iconWidth = icon.getMeasuredWidth();
		iconHeight = icon.getMeasuredHeight();
		// scale the icon to 30% of the item width, keeping its aspect ratio
		if (iconWidth > 0) {
			// The guard avoids dividing by zero when the icon has no width; in that case it keeps
			// its measured size. iconHeight is scaled before iconWidth is overwritten because the
			// ratio needs the old width. Example: width 670 gives scaledWidth 201, and a 100x50
			// icon becomes 201 x 100 (50 * 201 / 100 = 100.5, truncated).
			int scaledWidth = width * 3 / 10;
			iconHeight = iconHeight * scaledWidth / iconWidth;
			iconWidth = scaledWidth;
		}

		// AT_MOST lets the date keep its natural width, capped at the item width.
		date.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(-1, MeasureSpec.UNSPECIFIED));
		dateWidth = date.getMeasuredWidth();
		dateHeight = date.getMeasuredHeight();

		titleWidth = width;
		title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(-1, MeasureSpec.UNSPECIFIED));
		titleHeight = title.getMeasuredHeight();

		contentWidth = titleWidth;
		content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(-1, MeasureSpec.UNSPECIFIED));
		contentHeight = content.getMeasuredHeight();

		// The icon and date overlay the image, so only the image, title and content heights add
		// up.
		totalHeight = imageHeight + titleHeight + contentHeight;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		image.layout(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
		icon.layout(iconRect.left, iconRect.top, iconRect.right, iconRect.bottom);
		date.layout(dateRect.left, dateRect.top, dateRect.right, dateRect.bottom);
		title.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
		content.layout(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Each child is fixed at exactly its cached size, so the measured sizes match the
		// rectangles from layoutContent.
		image.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
		icon.measure(MeasureSpec.makeMeasureSpec(iconWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(iconHeight, MeasureSpec.EXACTLY));
		date.measure(MeasureSpec.makeMeasureSpec(dateWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(dateHeight, MeasureSpec.EXACTLY));
		title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
		content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));

		setMeasuredDimension(measuredWidth, totalHeight);
	}
}
