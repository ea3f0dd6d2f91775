/*
 * Lays out a detail header: a cover image on the left and, in a column to its right, a title, a
 * flowing group of tag chips, a read count with an upvote count beside it, a campaign block, and
 * optional more-update and time-limit rows, with a one-pixel full-width divider below. On the
 * first onMeasure pass, while viewHeight is 0, it measures each child, caches the sizes, derives
 * the total height and fills one Rect per child. Later passes only re-measure children to those
 * cached sizes, and onLayout places each child at its Rect. The first pass reads the screen width,
 * paddings, Rects and child views set up by the init methods. Content setters that change a
 * child's size affect the geometry only when they run before that pass.
 */
package com.sysato.comic.layouts.detail;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysato.comic.R;
import com.sysato.comic.utils.ClickableTextHelper;
import com.sysato.comic.layouts.BaseLayoutView;
import com.bravovio.image.ImageLoader;

import java.text.DecimalFormat;

public class DetailContentView extends BaseLayoutView {

	private ImageView coverView;
	private TextView titleView;
	private RelativeLayout authorAndPublisherView;
	private LinearLayout campaignView;
	private TextView upvoteCountView;
	private TextView readCountView;
	private TextView timeLimitOfferView;
	private TextView moreUpdateView;
	private View slideView;
	
	/**
	 * Bounds for each child, filled on the first measure pass and applied unchanged by onLayout;
	 * initRects must create them before that pass.
	 */
	private Rect coverRect;
	private Rect titleRect;
	private Rect authorRect;
	private Rect campaignRect;
	private Rect upvoteRect;
	private Rect readCountRect;
	private Rect slideRect;
	private Rect timeLimitRect;
	private Rect moreUpdateRect;
	
	private Drawable watchCountIcon;
	private Drawable upvoteSelector;
	
	/**
	 * Paddings read from dimension resources in initDimensions; sectionGap instead scales with the
	 * screen width.
	 */
	private int coverPaddingLeft;
	private int coverPaddingTop;
	private int sectionGap;
	
	/**
	 * textPaddingLeft also serves as the gap unit: the full value between cover and text column,
	 * half before the upvote count and before chained tags, and a quarter between text rows.
	 */
	private int textPaddingLeft;
	private int countPaddingRight;
	
	private int coverPadding;
	
	/**
	 * Cached child sizes; each pair is handed to measureView on every measure pass, so they fix
	 * the children's size even after their content changes.
	 */
	private int coverWidth;
	private int coverHeight;
	
	private int titleWidth;
	private int titleHeight;
	
	private int authorWidth;
	private int authorHeight;
	
	private int campaignWidth;
	private int campaignHeight;
	
	private int upvoteWidth;
	private int upvoteHeight;
	
	private int readCountWidth;
	private int readCountHeight;
	
	private int slideWidth;
	private int slideHeight;
	
	private int timeLimitWidth;
	private int timeLimitHeight;
	
	private int moreUpdateWidth;
	private int moreUpdateHeight;
	
	public DetailContentView(Context context) {
		this(context, null);
		this.viewContext = context;
	}
	
	public DetailContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.viewContext = context;
	}
	
	/**
	 * Counts above 1000 are shown in thousands with at most two decimals and a k suffix, e.g. 1500
	 * gives 1.5k and 1234 gives 1.23k; exactly 1000 is still shown as 1000. Zero or negative
	 * counts set GONE so the view takes no space.
	 */
	private void setCountText(int count, TextView textView) {
		if(count > 0) {
			if(count > 1000) {
				textView.setText(new DecimalFormat("#.##").format(count / 1000d) + "k");
			} else {
				textView.setText(String.valueOf(count));
			}
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
	}
	
	private void computeCoverSize() {
		// Four cover paddings come off the screen width and the rest is divided by 3.3; height is
		// width times 1.3125. At 720 px with a 10 px padding: (720 - 40) / 3.3 = 206, and 206 *
		// 1.3125 = 270.
		coverWidth = (int) ((viewWidth - (coverPadding << 2)) / 3.3f);
		coverHeight = (int) (coverWidth * 1.3125f);
	}
	
	private void measureAuthor() {
		measureView(authorAndPublisherView);
		// Same column width as the title: the screen width less the cover, its left padding, the
		// text gap and the count padding.
		authorWidth = viewWidth - coverPaddingLeft - coverWidth - textPaddingLeft
				- countPaddingRight;
		measureView(authorAndPublisherView);
		authorHeight = authorAndPublisherView.getMeasuredHeight();
	}
	
	private void measureTitle() {
		titleWidth = viewWidth - coverPaddingLeft - coverWidth - textPaddingLeft
				- countPaddingRight;
		// Width is capped at the column width while height is unspecified (mode 0), so a long
		// title wraps and titleHeight grows with its line count. For 720 px, 20 px paddings and a
		// 206 px cover the column is 720 - 20 - 206 - 20 - 20 = 454.
		titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth,
				MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, 0));
		titleHeight = titleView.getMeasuredHeight();
	}
	
	private void measureCampaign() {
        // Relies on titleWidth, so measureTitle must run first.
        campaignWidth = titleWidth;
        campaignView.measure(MeasureSpec.makeMeasureSpec(campaignWidth,
                MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, 0));
        campaignHeight = campaignView.getMeasuredHeight();
	}
	
	private void measureUpvote() {
		measureView(upvoteCountView);
		upvoteWidth = upvoteCountView.getMeasuredWidth();
		upvoteHeight = upvoteCountView.getMeasuredHeight();
	}
	
	private void measureReadCount() {
		measureView(readCountView);
		readCountWidth = readCountView.getMeasuredWidth();
		readCountHeight = readCountView.getMeasuredHeight();
	}
	
	private void setSlideSize() {
		slideWidth = viewWidth;
		// The divider is one pixel high and spans the full screen width.
		slideHeight = 1;
	}
	
	private void layoutCover() {
		coverRect.left = coverPaddingLeft;
		coverRect.right = coverRect.left + coverWidth;
		coverRect.top = coverPaddingTop;
		coverRect.bottom = coverRect.top + coverHeight;
	}
	   
	/**
	 * Needs titleRect, so layoutTitle must run first; the tag group sits a quarter gap below the
	 * title and shares its column.
	 */
	private void layoutAuthor() {
        authorRect.top = titleRect.bottom + textPaddingLeft / 4;
        authorRect.bottom = authorRect.top + authorHeight;
        authorRect.left = titleRect.left;
        authorRect.right = titleRect.right;
	}
	
	private void layoutTitle() {
		// The title is top-aligned with the cover and starts one text gap to its right.
		titleRect.top = coverRect.top;
		titleRect.bottom = titleRect.top + titleHeight;
		titleRect.left = coverRect.right + textPaddingLeft;
		titleRect.right = titleRect.left + titleWidth;
	}
	
	private void layoutReadCount() {
		readCountRect.left = titleRect.left;
		readCountRect.right = readCountRect.left + readCountWidth;
		// Placed under the author tags, so layoutAuthor must run before this.
		readCountRect.top = authorRect.bottom + textPaddingLeft / 4;
		readCountRect.bottom = readCountRect.top + readCountHeight;
	}
	
	private void layoutCampaign() {
		campaignRect.left = titleRect.left;
		campaignRect.right = campaignRect.left + campaignWidth;
		// Starts right at the read count's bottom with no gap.
		campaignRect.top = readCountRect.bottom;
		campaignRect.bottom = campaignRect.top + campaignHeight;
	}
	
    private void layoutUpvote() {
		// Sits on the read count's row, half a text gap to its right, and takes the read count's
		// top and bottom rather than its own measured height.
		upvoteRect.left = readCountRect.right + textPaddingLeft / 2; 
		upvoteRect.right = upvoteRect.left + upvoteWidth;
		upvoteRect.top = readCountRect.top;
		upvoteRect.bottom = readCountRect.bottom;
	}
	
	private void layoutSlide() {
		// Positioned from the cover's bottom only, not from the bottom of the text column.
		slideRect.top = coverRect.bottom + sectionGap;
		slideRect.bottom = slideRect.top + slideHeight;
		slideRect.left = 0;
		slideRect.right = slideWidth;
	}
	
	public final void releaseDrawables() {
		// Clearing the callbacks stops the two compound drawables from holding a reference back to
		// their views for invalidation.
		watchCountIcon.setCallback(null);
		upvoteSelector.setCallback(null);
	}
	   
    @Override
	public void initDimensions(Context context) {
		Resources r = context.getResources();
		coverPaddingLeft = (int) r.getDimension(R.dimen.detail_cover_padding_left);
		coverPaddingTop = (int) r.getDimension(R.dimen.detail_cover_padding_top);
		// Reads viewWidth, so it is 0 unless the screen width is set first; at 720 px it is 720 *
		// 26 / 640 = 29 after integer division.
		sectionGap = viewWidth * 26 / 640;
		textPaddingLeft = (int) r.getDimension(R.dimen.detail_text_padding_left);
		coverPadding = (int) r.getDimension(R.dimen.cover_padding);
		countPaddingRight = (int) r.getDimension(R.dimen.detail_count_padding_right);
	}
    
	public final void addAuthorTags(String lines, int lineno,
			final Activity context) {
		// Null or empty input adds nothing. split drops trailing empty strings, so input made only
		// of slashes gives zero parts and hides the group.
		if (!TextUtils.isEmpty(lines)) {
			String[] texts = lines.split("/");

			if (texts.length == 0) {
				authorAndPublisherView.setVisibility(View.INVISIBLE);
			} else {
				TextView[] mAuthorAndPublisher = new TextView[texts.length];
				// Equals the title column width once coverWidth is known; before the first measure
				// pass coverWidth is still 0, so the limit is wider.
				int maxWidth = viewWidth - coverPaddingLeft - coverWidth
						- textPaddingLeft - countPaddingRight;
				// surplusWidth is the room left on the current row and topGap the top margin
				// shared by the current row.
				int surplusWidth = maxWidth;
				int topGap = 0;
				int newLineGap;
				for (int i = 0; i < texts.length; i++) {
					newLineGap = 0;
					mAuthorAndPublisher[i] = new TextView(viewContext);
					mAuthorAndPublisher[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_smallest_size));
					mAuthorAndPublisher[i].setBackgroundResource(R.drawable.detail_author_text_bg);
					mAuthorAndPublisher[i].setSingleLine();
					mAuthorAndPublisher[i].setEllipsize(TruncateAt.END);
					mAuthorAndPublisher[i].setText(ClickableTextHelper.buildClickableText(texts[i], context, lineno));
					mAuthorAndPublisher[i].setMovementMethod(LinkMovementMethod.getInstance());
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					// Ids start at 1 so that tag i can name the previous tag's id, i, in its
					// RIGHT_OF rule.
					mAuthorAndPublisher[i].setId(i + 1);
					// Tags go to the right of the previous one while they fit, otherwise start a new row
					mAuthorAndPublisher[i].measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
							MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					// A tag fits if its width plus half a gap is under the room left. With
					// maxWidth 454, gap 20 and widths 200, 150, 180: the first fits and leaves
					// 249, the second goes to its right with a 10 px margin and leaves 94, the
					// third needs 190 and starts a new row whose top margin grows by its height
					// plus 5, leaving 269.
					if (mAuthorAndPublisher[i].getMeasuredWidth() + (textPaddingLeft / 2) < surplusWidth) {
						// surplusWidth equals maxWidth only at the start of a row, so the first
						// tag in a row gets no RIGHT_OF rule and sits at the left edge.
						if (surplusWidth < maxWidth) {
							layoutParams.addRule(RelativeLayout.RIGHT_OF, i);
							newLineGap = (textPaddingLeft / 2);
						}
						surplusWidth -= (mAuthorAndPublisher[i].getMeasuredWidth() + (textPaddingLeft / 4));
					} else {
						topGap += (mAuthorAndPublisher[i].getMeasuredHeight() + (textPaddingLeft / 4));
						surplusWidth = maxWidth - (mAuthorAndPublisher[i].getMeasuredWidth() + (textPaddingLeft / 4));
						newLineGap = 0;
					}
					// Each tag's top margin is measured from the group's top; tags chained in one
					// row line up because they share the same topGap.
					layoutParams.setMargins(newLineGap, topGap, 0, 0);
					// Tags are appended to whatever children the group already holds; nothing is
					// removed first.
					authorAndPublisherView.addView(mAuthorAndPublisher[i], layoutParams);
				}
			}
		}
	}
	
	public void hideTimeLimit() {
		// Only visibility changes; the Rect stays as computed on the first measure pass.
		timeLimitOfferView.setVisibility(View.GONE);
	}
	
    @Override
	public void initViews(Context context) {
		LayoutInflater.from(context).inflate(
				R.layout.activity_detail_content_view, this);
		coverView = (ImageView) findViewById(R.id.detail_cover_view);
		titleView = (TextView) findViewById(R.id.detail_title_view);
		authorAndPublisherView = (RelativeLayout) findViewById(R.id.detail_author_and_publisher_view);
		campaignView = (LinearLayout) findViewById(R.id.detail_campaign_view);
		upvoteCountView = (TextView) findViewById(R.id.detail_upvote_count_view);
		readCountView = (TextView) findViewById(R.id.detail_read_count_view);
		slideView = findViewById(R.id.detail_slide);
		// Kept in fields so releaseDrawables can clear their callbacks later.
		watchCountIcon = getResources().getDrawable(R.drawable.watch_count);
		readCountView.setCompoundDrawablesWithIntrinsicBounds(watchCountIcon,
				null, null, null);
		upvoteSelector = getResources().getDrawable(
				R.drawable.detail_upvote_selector);
		upvoteCountView.setCompoundDrawablesWithIntrinsicBounds(upvoteSelector,
				null, null, null);
		timeLimitOfferView = (TextView) findViewById(R.id.detail_time_limit_offer_view);
		moreUpdateView = (TextView) findViewById(R.id.detail_more_update_view);
	}
    
	public void hideMoreUpdate() {
		moreUpdateView.setVisibility(View.GONE);
	}
	
    @Override
	public void initScreenWidth(Context context) {
		// Uses the full display width in pixels rather than the parent's width; onMeasure reports
		// this width whatever specs it receives.
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		viewWidth = outMetrics.widthPixels;
	}
    
	@Override
	public void initRects(Context context) {
		// These must exist before the first onMeasure, which writes into them.
		coverRect = new Rect();
		titleRect = new Rect();
		readCountRect = new Rect();
		authorRect = new Rect();
		upvoteRect = new Rect();
		campaignRect = new Rect();
		slideRect = new Rect();
		timeLimitRect = new Rect();
		moreUpdateRect = new Rect();
	}
	
	public ImageView getCoverView() {
		return coverView;
	}
	
	public TextView getReadCountView() {
		return readCountView;
	}
	
	public TextView getTitleView() {
		return titleView;
	}
	
	public TextView getUpvoteCountView() {
		return upvoteCountView;
	}
	
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	// The l, t, r, b arguments are ignored; every child goes to the Rect cached during
    	// measuring.
    	layoutView(coverView, coverRect);
		layoutView(titleView, titleRect);
		layoutView(campaignView, campaignRect);
		layoutView(readCountView, readCountRect);
		layoutView(upvoteCountView, upvoteRect);
		layoutView(authorAndPublisherView, authorRect);
		layoutView(slideView, slideRect);
		layoutView(timeLimitOfferView, timeLimitRect);
		layoutView(moreUpdateView, moreUpdateRect);
    }
    
    @Override
    protected void onMeasure(int wUs, int hUs) {
		// Geometry is computed only while viewHeight is 0, so once; later passes skip straight to
		// re-measuring children with the cached sizes.
		if (viewHeight == 0) {
			computeCoverSize();
			// measureTitle must run before measureCampaign, which copies titleWidth.
			measureReadCount();
			measureTitle();
			measureCampaign();
			measureUpvote();
			measureAuthor();
			setSlideSize();
			
			measureView(timeLimitOfferView);
			// Twice the text gap, the cover and its left padding come off the screen width, so
			// these rows are countPaddingRight minus textPaddingLeft wider than the title column.
			timeLimitWidth = viewWidth - (textPaddingLeft << 1)
					- coverPaddingLeft - coverWidth;
			timeLimitHeight = timeLimitOfferView.getMeasuredHeight();
			
			measureView(moreUpdateView);
			moreUpdateWidth = timeLimitWidth;
			moreUpdateHeight = moreUpdateView.getMeasuredHeight();
			
			// Campaign height and the gaps between rows are not part of this sum.
			int textContentHeight = titleHeight + authorHeight
					+ readCountHeight + timeLimitHeight + moreUpdateHeight;
			int minContentHeight = coverHeight > textContentHeight ? coverHeight
					: textContentHeight;
			// The taller of cover and text column sets the content height; a 270 px cover against
			// 240 px of text keeps 270.
			viewHeight = coverPaddingTop + minContentHeight + slideHeight + sectionGap;
			
			// Order matters: each layout step reads Rects filled by the steps before it.
			layoutCover();
			layoutTitle();
			layoutAuthor();
			layoutReadCount();
			layoutCampaign();
			layoutUpvote();
			layoutSlide();

			moreUpdateRect.left = titleRect.left;
			moreUpdateRect.right = moreUpdateRect.left + moreUpdateWidth;
			moreUpdateRect.top = readCountRect.bottom + textPaddingLeft / 4;
			moreUpdateRect.bottom = moreUpdateRect.top + moreUpdateHeight;

			timeLimitRect.left = titleRect.left;
			timeLimitRect.right = timeLimitRect.left + timeLimitWidth;
			// The time-limit row goes under the more-update row only if that view is visible at
			// this first pass; otherwise it takes that row's place below the read count.
			timeLimitRect.top = moreUpdateView.getVisibility() == View.VISIBLE ? moreUpdateRect.bottom
					+ textPaddingLeft / 4
					: readCountRect.bottom + textPaddingLeft / 4;
			timeLimitRect.bottom = timeLimitRect.top + timeLimitHeight;
		}
    	
		// Runs on every pass, forcing each child back to its cached size.
		measureView(coverView, coverWidth, coverHeight);
		measureView(authorAndPublisherView, authorWidth, authorHeight);
		measureView(campaignView, campaignWidth, campaignHeight);
		measureView(readCountView, readCountWidth, readCountHeight);
		measureView(titleView, titleWidth, titleHeight);
		measureView(upvoteCountView, upvoteWidth, upvoteHeight);
		measureView(slideView, slideWidth, slideHeight);
		measureView(timeLimitOfferView, timeLimitWidth, timeLimitHeight);
		measureView(moreUpdateView, moreUpdateWidth, moreUpdateHeight);
		// The incoming specs are not consulted; the view reports the screen width and the cached
		// height.
		setMeasuredDimension(viewWidth, viewHeight);
    }
    
	public final void setDetailCover(String url) {
        ImageLoader.loadImage(url, coverView, R.drawable.list_default_cover);
	}
	
	public final void setDetailReadCount(int readCount) {
		setCountText(readCount, readCountView);
	}
	
	public void setMoreUpdate(String content) {
		moreUpdateView.setText(content);
		// The size is given in pixels because getDimension already returns a pixel value.
		moreUpdateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_smallest_size));
		moreUpdateView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.detail_more_update), null, null, null);
	}
	
	public void setTimeLimitOff(String content) {
		timeLimitOfferView.setText(content);
		timeLimitOfferView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_smallest_size));
		timeLimitOfferView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.detail_time_limit_off), null, null, null);
	}
	
	public final void setTitle(String title) {
		// Null or empty titles leave the current text unchanged.
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
	}
	
	public final void setUpvoteCount(int upvoteCount) {
		setCountText(upvoteCount, upvoteCountView);
	}
	
}
