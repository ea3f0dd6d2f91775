/*
 * Draws a three-column tab strip: also-likes on the left, the episode tab with its order icon in
 * the middle and interact on the right, then a slider image under the chosen column and a
 * full-width line below it. The first onMeasure pass, while viewHeight is 0, sizes each tab to a
 * third of the screen width and twice the also-likes text height, measures all children EXACTLY,
 * sums the height and fills one Rect per child; onLayout places children at those Rects. Callers
 * set tab selection, slider position and episode order independently: the select methods change
 * only selected state, and setSliderPos moves the slider.
 */
package com.sysato.comic.layouts.detail;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.comic.R;
import com.sysato.comic.layouts.BaseLayoutView;

public class DetailSwitchView extends BaseLayoutView {
	
	private LinearLayout episodeRoot;
	private TextView episodeText;
	private TextView alsoLikesView;
	private TextView interactView;
	private ImageView sliderView;
	private ImageView lineView;
	
	private Drawable invertedOrderIcon;
	private Drawable correctOrderIcon;
	
	private Rect episodeRect;
	private Rect alsoLikesRect;
	private Rect interactRect;
	private Rect sliderRect;
	private Rect lineRect;
	
	private int alsoLikesWidth;
	private int alsoLikesHeight;
	
	private int episodeWidth;
	private int episodeHeight;
	
	private int interactWidth;
	private int interactHeight;
	
	private int sliderWidth;
	private int sliderHeight;
	
	private int lineWidth;
	private int lineHeight;
	
	/**
	 * Column index of the slider: 0 under also-likes, 1 under episodes, 2 under interact.
	 */
	private int sliderPosition = 0;
	/**
	 * initViews sets no order icon, so the icon matches this flag only after toggleEpisodesOrder
	 * or setEpisodesOrder runs.
	 */
	private boolean episodesAscending = true;
	
	public DetailSwitchView(Context context) {
		this(context, null);
	}
	
	public DetailSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void measureEpisodeRoot() {
		// The measured result is not used; the episode tab takes a third of the width and the
		// also-likes text height, so measureAlsoLikes must run first.
		episodeRoot.measure(MeasureSpec.makeMeasureSpec(0, 0),
				MeasureSpec.makeMeasureSpec(0, 0));
		episodeWidth = viewWidth / 3;
		episodeHeight = alsoLikesHeight;
	}
	
	private void copyInteractSize() {
		// Needs both alsoLikesWidth and episodeHeight, so it runs after both measure steps.
		interactWidth = alsoLikesWidth;
		interactHeight = episodeHeight;
	}
	
	private void measureAlsoLikes() {
		alsoLikesWidth = viewWidth / 3;
		// Mode 0 on both axes is UNSPECIFIED, so this is the text's natural height; the tabs are
		// later given twice this.
		alsoLikesView.measure(MeasureSpec.makeMeasureSpec(0, 0),
				MeasureSpec.makeMeasureSpec(0, 0));
		alsoLikesHeight = alsoLikesView.getMeasuredHeight();
	}
	
	private void measureSlider() {
		sliderWidth = viewWidth / 3;
		// Width is one column; height comes from the slider drawable's intrinsic height.
		sliderHeight = sliderView.getDrawable().getIntrinsicHeight();
	}
	
	private void measureLine() {
		Drawable line = lineView.getDrawable();
		lineWidth = viewWidth;
		lineHeight = line.getIntrinsicHeight();
	}
	
	private void setAlsoLikesRect() {
		alsoLikesRect.left = 0;
		alsoLikesRect.right = alsoLikesWidth;
		alsoLikesRect.top = 0;
		// Tab height is twice the text height.
		alsoLikesRect.bottom = alsoLikesHeight << 1;
	}
	
	private void setEpisodeRect() {
		// The centering offset is zero while episodeWidth equals a third of the width.
		episodeRect.left = alsoLikesRect.right + ((viewWidth / 3) - episodeWidth) / 2;
		episodeRect.right = episodeRect.left + episodeWidth;
		episodeRect.top = alsoLikesRect.top;
		episodeRect.bottom = alsoLikesRect.bottom;
	}
	
	private void setInteractRect() {
		// Computed from the full width rather than the episode Rect. At 1000 px the columns are
		// 0-333, 333-666 and 666-999, leaving the last pixel uncovered.
		interactRect.left = viewWidth * 2 / 3;
		interactRect.right = interactRect.left + interactWidth;
		interactRect.top = episodeRect.top;
		interactRect.bottom = episodeRect.bottom;
	}
	
	private void setSliderRect() {
		// Position 0, 1 or 2 selects a column: position 2 at 720 px gives left = 480. This rect is
		// recomputed in the guarded block of onMeasure and whenever the slider position changes.
		sliderRect.left = sliderPosition * sliderWidth;
		sliderRect.right = sliderRect.left + sliderWidth;
		sliderRect.top = episodeRect.bottom;
		sliderRect.bottom = sliderRect.top + sliderHeight;
	}
	
	private void setLineRect() {
		lineRect.left = 0;
		lineRect.right = lineWidth;
		// The line hangs directly under the slider, so setSliderRect must run first.
		lineRect.top = sliderRect.bottom;
		lineRect.bottom = lineRect.top + lineHeight;
	}
	
	public final void toggleEpisodesOrder() {
    	// Flips the flag and swaps the icon on the right of the episode text: ascending shows
    	// correctOrderIcon, descending invertedOrderIcon.
    	if(episodesAscending) {
    		episodesAscending = false;
    		episodeText.setCompoundDrawablesWithIntrinsicBounds(null, null, invertedOrderIcon, null);
    	} else {
    		episodesAscending = true;
    		episodeText.setCompoundDrawablesWithIntrinsicBounds(null, null, correctOrderIcon, null);
    	}
    }
	
	@Override
	public void initDimensions(Context context) {}

	public final void selectEpisodeTab() {
        // Only selected state changes here; the slider is moved separately through setSliderPos.
        episodeRoot.setSelected(true);
        alsoLikesView.setSelected(false);
        interactView.setSelected(false);
    }
	
	@Override
	public void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.activity_detail_switch_view, this);
		episodeRoot = (LinearLayout) findViewById(R.id.detail_episode_text_root_view);
        episodeText = (TextView) episodeRoot.findViewById(R.id.detail_episode_text_view);
        alsoLikesView = (TextView) findViewById(R.id.detail_also_likes_text_view);
		interactView = (TextView) findViewById(R.id.detail_interact_text_view);
		sliderView = (ImageView) findViewById(R.id.detail_slider_view);
		lineView = (ImageView) findViewById(R.id.detail_line_view);
		setBackgroundColor(Color.WHITE);
		invertedOrderIcon = getResources().getDrawable(R.drawable.inverted_order);
		correctOrderIcon = getResources().getDrawable(R.drawable.correct_order);
	}
	
    public final void selectAlsoLikesTab() {
        alsoLikesView.setSelected(true);
        episodeRoot.setSelected(false);
        interactView.setSelected(false);
    }
    
	@Override
	public void initScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		viewWidth = outMetrics.widthPixels;
	}

	@Override
	public void initRects(Context context) {
		episodeRect = new Rect();
		alsoLikesRect = new Rect();
		interactRect = new Rect();
		sliderRect = new Rect();
		lineRect = new Rect();
	}
	
    public final void selectInteractTab() {
    	interactView.setSelected(true);
        episodeRoot.setSelected(false);
        alsoLikesView.setSelected(false);
    }
	
    /**
     * The detail tab is the also-likes view; the detail getter, setters and click hook all act on
     * it.
     */
    public final TextView getDetailView() {
    	return alsoLikesView;
    }
    
    public final TextView getEpisodeView() {
    	return episodeText;
    }
    
    public final ImageView getSliderView() {
    	return sliderView;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	alsoLikesView.layout(alsoLikesRect.left, alsoLikesRect.top, alsoLikesRect.right, alsoLikesRect.bottom);
    	episodeRoot.layout(episodeRect.left, episodeRect.top, episodeRect.right, episodeRect.bottom);
    	interactView.layout(interactRect.left, interactRect.top, interactRect.right, interactRect.bottom);
    	sliderView.layout(sliderRect.left, sliderRect.top, sliderRect.right, sliderRect.bottom);
    	lineView.layout(lineRect.left, lineRect.top, lineRect.right, lineRect.bottom);
    }
    
    @Override
    protected void onMeasure(int wUs, int hUs) {
    	// viewWidth is already non-zero after initScreenWidth, so this block in effect runs only
    	// while viewHeight is 0, i.e. once.
    	if(viewWidth == 0 || viewHeight == 0) {
    		measureAlsoLikes();
			// Each tab is measured EXACTLY to one column wide and twice the text height.
			alsoLikesView.measure(MeasureSpec.makeMeasureSpec(alsoLikesWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(alsoLikesHeight << 1, MeasureSpec.EXACTLY));
			measureEpisodeRoot();
			episodeRoot.measure(MeasureSpec.makeMeasureSpec(episodeWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(episodeHeight << 1, MeasureSpec.EXACTLY));
			copyInteractSize();
			interactView.measure(MeasureSpec.makeMeasureSpec(interactWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(interactHeight << 1, MeasureSpec.EXACTLY));
			measureSlider();
			sliderView.measure(MeasureSpec.makeMeasureSpec(sliderWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sliderHeight, MeasureSpec.EXACTLY));
			measureLine();
			lineView.measure(MeasureSpec.makeMeasureSpec(lineWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lineHeight, MeasureSpec.EXACTLY));
			// A 40 px text height, 6 px slider and 2 px line give 80 + 6 + 2 = 88.
			viewHeight = (episodeHeight << 1) + sliderHeight + lineHeight;
			setAlsoLikesRect();
			setEpisodeRect();
			setInteractRect();
			setSliderRect();
			setLineRect();
    	}
    	// Later passes neither re-measure the children nor consult the specs.
    	setMeasuredDimension(viewWidth, viewHeight);
    }
    
    public final void setDetailTabClick(OnClickListener onClickListener) {
    	alsoLikesView.setOnClickListener(onClickListener);
	}
    
    public final void setDetailTabView(int detail) {
		// The int overloads take a string resource id, as TextView.setText(int) does.
		alsoLikesView.setText(detail);
	}
    
    public final void setDetailTabView(String detail) {
		alsoLikesView.setText(detail);
	}
    
    public final void setEpisodeTabClick(OnClickListener onClickListener) {
    	episodeRoot.setOnClickListener(onClickListener);
	}
    
    public final void setEpisodeTabView(int episodes) {
		episodeText.setText(episodes);
	}
    
    public final void setEpisodeTabView(String episodes) {
		episodeText.setText(episodes);
	}
    
    public final void setEpisodesOrder(boolean episodesAscending) {
		// Unlike toggleEpisodesOrder, flag and icon follow the argument, so repeated calls give
		// the same result.
		this.episodesAscending = episodesAscending;
    	if(episodesAscending) {
    		episodeText.setCompoundDrawablesWithIntrinsicBounds(null, null, correctOrderIcon, null);
    	} else {
    		episodeText.setCompoundDrawablesWithIntrinsicBounds(null, null, invertedOrderIcon, null);
    	}
    }
    
    public final void setInteractTabClick(OnClickListener onClickListener) {
    	interactView.setOnClickListener(onClickListener);
	}
    
    public final void setInteractTabView(int interact) {
		interactView.setText(interact);
	}
    
    public final void setInteractTabView(String interact) {
		interactView.setText(interact);
	}
    
    public final void setSliderPos(int position) {
    	// The Rect is updated before refreshLayout because onLayout only reads the cached Rects.
    	sliderPosition = position;
    	setSliderRect();
    	refreshLayout();
    }
    
}
