/*
 * Lays out a video card with four parts: a cover image as wide as the item, a score label over the
 * cover's bottom-right corner, and a title and an episodes line stacked below the cover.
 * measureContent derives every size from measuredWidth and the children's wrapped text heights.
 * layoutContent converts those sizes into rectangles, which onMeasure and onLayout then apply.
 * This works only after measureContent and layoutContent have run for the current width.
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

public class ForumVideoItem extends BaseLayout {
	private int videoHeight;
	private int videoWidth;
	private Rect videoRect;

	private int titleHeight;
	private int titleWidth;
	private Rect titleRect;

	private int episodesHeight;
	private int episodesWidth;
	private Rect episodesRect;

	private int scoreHeight;
	private int scoreWidth;
	private Rect scoreRect;

	public ImageView video;
	public TextView title;
	public TextView score;
	public TextView episodes;

	public ForumVideoItem(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.community_layout_forum_videos_item, this);

		video = (ImageView) findView(R.id.iv_video);
		title = (TextView) findView(com.book.fiction.R.id.title);
		score = (TextView) findView(R.id.tv_avg_score);
		episodes = (TextView) findView(R.id.tv_episodes_count);

		TypedArray array = context.obtainStyledAttributes(
				new int[]{com.book.fiction.R.attr.selectableItemBackgroundBorderless});
		Drawable foreground = array.getDrawable(0);
		array.recycle();
		setForeground(foreground);

		setClickable(true);
	}

	@Override
	public void setupViews() {
		// layoutContent writes into these rectangles in place, so they must exist before the first
		// layout pass.
		videoRect = new Rect();
		titleRect = new Rect();
		scoreRect = new Rect();
		episodesRect = new Rect();
	}

	@Override
	public void layoutContent(boolean changed, int left, int top, int right, int bottom) {
		videoRect.left = 0;
		videoRect.top = 0;
		videoRect.right = videoRect.left + videoWidth;
		videoRect.bottom = videoRect.top + videoHeight;

		titleRect.left = 0;
		titleRect.top = videoRect.bottom + paddingSmall;
		titleRect.right = titleRect.left + titleWidth;
		titleRect.bottom = titleRect.top + titleHeight;

		// The episodes line starts right at the title's bottom, with no gap between them.
		episodesRect.left = videoRect.left;
		episodesRect.top = titleRect.bottom;
		episodesRect.right = episodesRect.left + episodesWidth;
		episodesRect.bottom = episodesRect.top + episodesHeight;

		// the score overlays the bottom-right corner of the video image
		scoreRect.right = videoRect.right;
		scoreRect.bottom = videoRect.bottom;
		// Left and top are derived back from the pinned right and bottom edges, so a wider or
		// taller score text grows up and to the left over the cover.
		scoreRect.left = scoreRect.right - scoreWidth;
		scoreRect.top = scoreRect.bottom - scoreHeight;
	}

	@Override
	public void measureContent() {
		videoWidth = measuredWidth;
		// Integer arithmetic truncates. Example: a 300-wide item gets a 360-tall cover (300 * 6 /
		// 5).
		videoHeight = measuredWidth * 6 / 5;

		titleWidth = measuredWidth;
		// The title is forced to the full item width and may wrap to whatever height its text
		// needs; that height feeds the total height.
		title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(-1, MeasureSpec.UNSPECIFIED));
		titleHeight = title.getMeasuredHeight();

		episodesWidth = titleWidth;
		episodes.measure(MeasureSpec.makeMeasureSpec(episodesWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(-1, MeasureSpec.UNSPECIFIED));
		episodesHeight = episodes.getMeasuredHeight();

		// The score is measured at its natural size, not limited to the cover width.
		measureUnspecified(score);
		scoreWidth = score.getMeasuredWidth();
		scoreHeight = score.getMeasuredHeight();

		// a hidden episodes line takes no space
		episodesHeight = episodes.isShown() ? episodesHeight : 0;
		// With episodes counted as zero when isShown is false (also the case when an ancestor is
		// not visible), the total is cover + paddingSmall + title + episodes + paddingSmall. The
		// first paddingSmall is the gap above the title; the second is left below the last line.
		// Example: 360 + 8 + 40 + 30 + 8 = 446.
		measuredHeight = videoHeight + episodesHeight + titleHeight + paddingSmall * 2;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		layoutChild(video, videoRect);
		layoutChild(title, titleRect);
		layoutChild(score, scoreRect);
		layoutChild(episodes, episodesRect);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// When episodes is hidden, it is measured here with height 0, to match the zero used in
		// the total.
		measureExactly(video, videoWidth, videoHeight);
		measureExactly(title, titleWidth, titleHeight);
		measureExactly(score, scoreWidth, scoreHeight);
		measureExactly(episodes, episodesWidth, episodesHeight);

		setMeasuredDimension(measuredWidth, measuredHeight);
	}
}
