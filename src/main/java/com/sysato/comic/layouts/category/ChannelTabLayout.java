/*
 * Shows a horizontally scrolling strip of equal-width text tabs with an image indicator row
 * beneath them. setTabsData stores the titles and rebuildTabs recreates the TextViews, applies the
 * stored style, places the indicator under the selected tab, computes scroll bounds and then
 * selects that tab. Selecting goes through setTabSelected, which toggles selected state, scrolls
 * so the tab is centered, and has moveIndicator slide and stretch the indicator. selectedPosition,
 * tabWidth (a fifth of the screen by default) and the content padding are shared by the layout and
 * scroll math, so bounds are recomputed whenever the tabs or their width change.
 */
package com.sysato.comic.layouts.category;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.annotation.Px;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.book.fiction.R;

import java.util.ArrayList;

public class ChannelTabLayout extends HorizontalScrollView {

	/**
	 * Largest allowed scroll offset from computeScrollBounds: total strip width plus content
	 * padding minus the screen width, never below zero.
	 */
	private int maxScrollX;
	private int screenWidth;
	/**
	 * Screen x where a tab's left edge must sit for the tab to be centered, (screenWidth -
	 * tabWidth) / 2.
	 */
	private int centerOffset;
	private int selectedPosition;
	/**
	 * When true, the next scrollToTab runs through a 200 ms postDelayed instead of immediately;
	 * computeScrollBounds sets it back to true.
	 */
	private boolean firstScroll = true;
	private int tabTextSize;
	private int tabWidth;
	private ColorStateList tabTextColor;
	/**
	 * -1 means no custom background; applyBackground then uses the theme's selectable item
	 * background.
	 */
	private int tabBackgroundResource = -1;
	/**
	 * Content padding recorded by setPadding for the scroll and centering math, separate from the
	 * tabPadding fields applied inside each tab.
	 */
	private int paddingLeft;
	private int paddingRight;
	private int tabPaddingLeft;
	private int tabPaddingRight;
	private int tabPaddingTop;
	private int tabPaddingBottom;
	private String[] tabs;
	/**
	 * The tag set in addTab holds the tab index, and taps on the already selected tab are ignored.
	 * With a listener registered the tab is not selected here; the listener gets the tab view and
	 * index and must call setSelected for the strip to change.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			if (position != selectedPosition) {
			    if(listener != null) {
			        listener.onTabSelected(tabViews.get(position), position);
                }else {
                    setTabSelected(position);
                }
			}
		}
	};

	private OnTabSelectedListener listener;
	private LinearLayout contentLayout;
	private LinearLayout tabsLayout;
	private LinearLayout indicatorLayout;
	private ImageView indicatorImage;
	private ArrayList<TextView> tabViews;


	public interface OnTabSelectedListener {
		void onTabSelected(View v, int position);
	}

	public ChannelTabLayout(Context context) {
		this(context, null);
	}

	/**
	 * Builds a vertical content layout with the tab row above the indicator row; the indicator
	 * stays invisible until rebuildTabs finds at least one tab. loadResources runs last so text
	 * size, colour and width exist before any tab is created.
	 */
	public ChannelTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		tabsLayout = new LinearLayout(context);
		tabsLayout.setOrientation(LinearLayout.HORIZONTAL);
		indicatorLayout = new LinearLayout(context);
		indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
		indicatorLayout.setGravity(Gravity.CENTER);
		indicatorLayout.setVisibility(INVISIBLE);
		indicatorImage = new ImageView(context);

		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		contentLayout.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tabsLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		indicatorLayout.addView(indicatorImage);
		contentLayout.addView(tabsLayout);
		contentLayout.addView(indicatorLayout);
		addView(contentLayout);

		tabViews = new ArrayList<TextView>();

		loadResources();
	}

	private void loadResources() {
		tabTextSize = (int) getResources()
				.getDimension(R.dimen.channel_tab_text_size);
		tabTextColor = getResources().getColorStateList(
				R.color.channel_tab_text_color_selector);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		// With a 1080 px wide screen each tab is 216 px wide, so five tabs fill the screen.
		tabWidth = screenWidth / 5;
	}

	private void addTab(int position) {
		TextView tabView = new TextView(getContext());
		tabView.setMaxLines(1);
		tabView.setEnabled(true);
		tabView.setClickable(true);
		tabView.setGravity(Gravity.CENTER);
		tabView.setTag(position);
		tabView.setText(tabs[position]);

		tabViews.add(tabView);
		tabsLayout.addView(tabView);
	}

	/**
	 * selectedPosition is clamped first because setTabDefaultSelectedPosition stores any value:
	 * position 7 with 5 tabs becomes 4. Styling runs after addAllTabs since each apply method only
	 * walks the existing tabViews.
	 */
	private void rebuildTabs() {
		if(tabs == null || tabs.length <= 0) {
			selectedPosition = 0;
			indicatorLayout.setVisibility(GONE);
		}else {
			if(selectedPosition >= tabs.length) {
				selectedPosition = tabs.length - 1;
			}else if(selectedPosition < 0) {
				selectedPosition = 0;
			}
			indicatorLayout.setVisibility(VISIBLE);
		}

		clearTabs();
		addAllTabs();
		applyTabWidth();
		applyTextColor();
		applyTextSize();
		applyBackground();
		bindClickListeners();
		applyPadding();

		// The indicator is placed by margin here because moveIndicator returns early when the
		// target equals selectedPosition, as it does in the setTabSelected call below.
		int x = selectedPosition * tabWidth;
		setIndicatorParams(x);
		computeScrollBounds();

		setTabSelected(selectedPosition);
	}

	//滚动到Tab
	private void scrollToTab(int position) {
		// Finds the scroll x that puts the tab's left edge at centerOffset. Example: screen 1080,
		// tab 216, no padding, view at screen x 0, position 3: left 648, x = 432 - 648 = -216,
		// then 0 - (-216) = 216, so the tab lands at 648 - 216 = 432 and is centered.
		int left = position * tabWidth + paddingLeft;
		int x =  centerOffset - left;
		int[] location = new int[2];
		getLocationOnScreen(location);
		x = location[0] - x;
		// Clamping stops the first and last tabs from being centered past the ends of the strip;
		// with 8 tabs maxScrollX is 1728 - 1080 = 648.
		if(x < 0) {
			x = 0;
		}else if(x > maxScrollX) {
			x = maxScrollX;
		}
		final int nowX = x;
		final int y = location[1];
		if(firstScroll) {
			postDelayed(new Runnable() {

				@Override
				public void run() {
					smoothScrollTo(nowX, y);
				}
			}, 200);
			firstScroll = false;
		}else {
			smoothScrollTo(x, y);
		}

		// moveIndicator runs after the scroll is requested and is what updates selectedPosition.
		moveIndicator(position);
	}

	private void clearTabs() {
		tabViews.clear();
		tabsLayout.removeAllViews();
	}

	/**
	 * Stretches the indicator image to twice its width for 120 ms and back for another 120 ms,
	 * while the indicator row slides over 300 ms by the window-x gap between its current spot and
	 * the target tab. The slide is relative, so setIndicatorParams zeroes the translation whenever
	 * it sets a margin.
	 */
	private void moveIndicator(int position) {
		if(position == selectedPosition) {
			return;
		}
		ScaleAnimation stretchAnimation = new ScaleAnimation(1f, 2f, 1f, 1f);
		stretchAnimation.setDuration(120);
		final ScaleAnimation shrinkAnimation = new ScaleAnimation(2f, 1f, 1f, 1f);
		shrinkAnimation.setDuration(120);
		stretchAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				indicatorImage.startAnimation(shrinkAnimation);
			}
		});
		indicatorImage.startAnimation(stretchAnimation);
		
		int[] fromLocation = new int[2];
		int[] toLocation = new int[2];
		indicatorLayout.getLocationInWindow(fromLocation);
		// Both points are read in window coordinates inside the same scrolled content, so their
		// difference does not depend on the scroll just started.
		tabViews.get(position).getLocationInWindow(toLocation);
		indicatorLayout.animate().translationXBy((toLocation[0] - fromLocation[0])).setDuration(300).start();
		selectedPosition = position;
	}

	private void addAllTabs() {
		if(tabs == null || tabs.length == 0) {
			return;
		}
		for(int i = 0;i < tabs.length;++i) {
			addTab(i);
		}
	}

	private void applyPadding() {
		for (TextView tabView : tabViews) {
			tabView.setPadding(tabPaddingLeft, tabPaddingTop, tabPaddingRight,
					tabPaddingBottom);
		}
	}

	private void applyTextSize() {
		for (TextView tabView : tabViews) {
			tabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
		}
	}

	private void applyTextColor() {
		for (TextView tabView : tabViews) {
			tabView.setTextColor(tabTextColor);
		}
	}

	/**
	 * A custom resource takes priority; otherwise each tab gets its own drawable from the theme,
	 * the borderless item background from Lollipop on and the bounded one before.
	 */
	private void applyBackground() {
		if (tabBackgroundResource != -1) {
			for (TextView tabView : tabViews) {
				tabView.setBackgroundResource(tabBackgroundResource);
			}
		} else {
			for (TextView tabView : tabViews) {
				int[] attrs = null;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					attrs = new int[] { android.R.attr.selectableItemBackgroundBorderless };
				}else {
					attrs = new int[] { android.R.attr.selectableItemBackground };
				}
				
				TypedArray ta = getContext().obtainStyledAttributes(attrs);
				Drawable drawableFromTheme = ta.getDrawable(0);
				// The drawable is read before recycle releases the TypedArray.
				ta.recycle();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					tabView.setBackground(drawableFromTheme);
				}else {
					tabView.setBackgroundDrawable(drawableFromTheme);
				}
			}
		}
	}

	private void bindClickListeners() {
		for (TextView tabView : tabViews) {
			tabView.setOnClickListener(tabClickListener);
		}
	}

	private void applyTabWidth() {
		for (TextView tabView : tabViews) {
			tabView.setLayoutParams(new LinearLayout.LayoutParams(tabWidth,
					LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Leaves the previous bounds when there are no tabs. The strip width counts the content
	 * padding, so setPadding must come before setTabsData or setTabWidth for the bounds to include
	 * it.
	 */
	private void computeScrollBounds() {
		if(tabViews == null || tabViews.size() == 0) {
			return;
		}
		final int scrollW = tabWidth * tabViews.size() + paddingRight + paddingLeft;
		maxScrollX = scrollW - screenWidth;
		if(maxScrollX < 0) {
			maxScrollX = 0;
		}
		centerOffset = (screenWidth - tabWidth) / 2;
		firstScroll = true;
	}

	/**
	 * Gives the indicator row a tab-wide box shifted by x, cancelling any running slide and
	 * zeroing its translation so the margin alone sets its place.
	 */
	private void setIndicatorParams(int x) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tabWidth,
				LayoutParams.WRAP_CONTENT);
		params.setMargins(x, 0, 0, 0);
		indicatorLayout.animate().cancel();
		indicatorLayout.setTranslationX(0);
		indicatorLayout.setLayoutParams(params);
	}

	/**
	 * Ignores positions outside the current tabs. selectedPosition must still index a tab, since
	 * it is deselected before the new tab is selected and scrolled to.
	 */
	private void setTabSelected(int position) {
		if (tabViews == null || position < 0 || position >= tabViews.size()) {
			return;
		}
		tabViews.get(selectedPosition).setSelected(false);
		tabViews.get(position).setSelected(true);
		scrollToTab(position);
	}

	public void setIndicatorSize(int width, int height) {
		indicatorImage.setLayoutParams(new LinearLayout.LayoutParams(width, height));
	}

	public void setTabPadding(int paddingLeft, int paddingTop,
			int paddingRight, int paddingBottom) {
		this.tabPaddingLeft = paddingLeft;
		this.tabPaddingTop = paddingTop;
		this.tabPaddingRight = paddingRight;
		this.tabPaddingBottom = paddingBottom;
		applyPadding();
	}

	public void setIndicatorResource(int resId) {
		indicatorImage.setImageResource(resId);
	}

	public void setOnTabSelectedListener(OnTabSelectedListener listener) {
		this.listener = listener;
		bindClickListeners();
	}

	/**
	 * Overrides the view's own padding: the values go to contentLayout and are kept for scroll
	 * math. The null check covers calls made before the constructor has created contentLayout.
	 */
	@Override
	public void setPadding(@Px int paddingLeft, @Px int paddingTop, @Px int paddingRight,
			@Px int paddingBottom) {
		this.paddingLeft = paddingLeft;
		this.paddingRight = paddingRight;
		if (contentLayout != null) {
			contentLayout.setPadding(paddingLeft, paddingTop, paddingRight,
					paddingBottom);
		}
	}

	public void setSelected(int position) {
		setTabSelected(position);
	}

	public void setTabBackgroundResource(int resId) {
		this.tabBackgroundResource = resId;
		applyBackground();
	}

	/**
	 * Only stores the index; the next setTabsData clamps and applies it.
	 */
	public void setTabDefaultSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	public void setTabTextColorSelector(ColorStateList colorSelector) {
		this.tabTextColor = colorSelector;
		applyTextColor();
	}

	public void setTabTextSize(int textSize) {
		this.tabTextSize = textSize;
		applyTextSize();
	}

	/**
	 * Re-places the indicator and recomputes bounds for the new width but does not scroll to the
	 * selected tab.
	 */
	public void setTabWidth(int width) {
		this.tabWidth = width;
		applyTabWidth();
		int x = selectedPosition * tabWidth;
		setIndicatorParams(x);
		computeScrollBounds();
	}

	public void setTabsData(String[] tabs) {
		this.tabs = tabs;
		rebuildTabs();
	}
}
