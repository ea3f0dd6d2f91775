/*
 * Lays out a horizontal list row: an image of fixed width from a dimension resource on the left,
 * with a title and content stacked to its right. measureContent sizes the image from that
 * dimension and gives the texts the width left beside it. layoutContent turns the sizes into
 * rectangles. onMeasure and onLayout apply them, so they rely on both earlier passes having run
 * for the current width.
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

public class LiveListItem extends BaseLayout {
	private int padding;

	private int imageWidth;
	private int imageHeight;
	private Rect imageRect;

	private int titleHeight;
	private int titleWidth;
	private Rect titleRect;

	private int contentWidth;
	private int contentHeight;
	private Rect contentRect;

	private int totalHeight;

	public ImageView image;
	public TextView title;
	public TextView content;

	public LiveListItem(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.community_list_item_live, this);

		image = (ImageView) findViewById(com.book.fiction.R.id.image);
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
		titleRect = new Rect();
		contentRect = new Rect();
	}

	@Override
	public void layoutContent(boolean changed, int left, int top, int right, int bottom) {
		// The image is inset by padding from the left and by paddingMiddle from the top.
		imageRect.left = padding;
		imageRect.right = imageRect.left + imageWidth;
		imageRect.top = paddingMiddle;
		imageRect.bottom = imageRect.top + imageHeight;

		titleRect.left = imageRect.right + padding;
		titleRect.right = titleRect.left + titleWidth;
		// The title's top is one padding lower than the image's top, and it starts one padding to
		// the right of the image.
		titleRect.top = padding + paddingMiddle;
		titleRect.bottom = titleRect.top + titleHeight;

		contentRect.left = titleRect.left;
		contentRect.right = contentRect.left + contentWidth;
		// Content starts paddingLarge below the title, aligned with the title's left edge.
		contentRect.top = titleRect.bottom + paddingLarge;
		contentRect.bottom = contentRect.top + contentHeight;
	}

	@Override
	public void measureContent() {
		// padding is set from paddingLarge on each measure.
		padding = paddingLarge;

		imageWidth = getResources().getDimensionPixelSize(R.dimen.live_list_post_width);
		// Example: a 188-pixel dimension gives a 108-tall image (188 * 27 / 47).
		imageHeight = imageWidth * 27 / 47;

		// The text width subtracts three paddings and the image width. Example: measuredWidth 720,
		// padding 32 and imageWidth 188 give 720 - 96 - 188 = 436.
		titleWidth = measuredWidth - padding * 2 - padding - imageWidth;
		title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(-1, MeasureSpec.UNSPECIFIED));
		titleHeight = title.getMeasuredHeight();

		contentWidth = titleWidth;
		content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(-1, MeasureSpec.UNSPECIFIED));
		contentHeight = content.getMeasuredHeight();

		// The row height comes from the image plus paddingMiddle above and below; the title and
		// content heights are not included in it.
		totalHeight = paddingMiddle * 2 + imageHeight;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		image.layout(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
		title.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
		content.layout(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		image.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
		title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
		content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));

		setMeasuredDimension(measuredWidth, totalHeight);
	}
}
