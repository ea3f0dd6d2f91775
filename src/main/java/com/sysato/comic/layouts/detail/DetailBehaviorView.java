/*
 * Builds a horizontal bar of equal-width labelled icon items: history, favourite, then either
 * reward alone or download followed by reward, with a white count badge drawn over the first
 * item's icon. setContext builds the three-item form and enableDownload rebuilds it with four.
 * onMeasure computes every item and badge rectangle from the screen width and the first item's
 * natural height, and onLayout only places views into them. Setters and getters address items by
 * index, with reward at 2 or 3 depending on downloadEnabled, so they need the itemViews that
 * setContext creates.
 */
package com.sysato.comic.layouts.detail;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.sysato.comic.R;
import com.sysato.comic.layouts.BaseLayoutView;

public class DetailBehaviorView extends BaseLayoutView {
	
	/**
	 * Icons in display order; the fourth, reward, fills index 2 when download is off.
	 */
	private static final int[] iconResIds = {
		R.drawable.detail_recover_reading,
		R.drawable.detail_collection_selector,
		R.drawable.ic_download,
		R.drawable.detail_reward
	};
	private Drawable[] iconDrawables;
	private TextView[] itemViews;
	private Rect[] itemBounds;
	/**
	 * Three items by default and four after enableDownload; the drawable, view and bounds arrays
	 * are all sized by it.
	 */
	private int itemCount = 3;
	private int itemWidth;
	private int itemHeight;
	private int itemPadding;
	private TextView countView;
	private Rect countBounds;
	private boolean downloadEnabled = false;
	private Context context;
	
	public DetailBehaviorView(Context context) {
		this(context, null);
	}

	public DetailBehaviorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	
	/**
	 * Without download the items use icons 0, 1 and 3, so the third slot shows reward; with
	 * download, index i uses icon i.
	 */
	private void createDrawables() {
		iconDrawables = new Drawable[itemCount];
		for(int i = 0;i < itemCount;++i) {
			if(!downloadEnabled && i == 2) {
				//没有下载时第三项用打赏图标
				iconDrawables[i] = getResources().getDrawable(iconResIds[3]);;
			}else {
				iconDrawables[i] = getResources().getDrawable(iconResIds[i]);
			}
		}
	}
	
	/**
	 * Only the reward and download labels are set here; the history and favourite labels stay as
	 * inflated until setHistoryInfo or setFavoriteText change them.
	 */
	private void updateLabels() {
	    int position = downloadEnabled ? 3 : 2;
		itemViews[position].setText(R.string.detail_reward_text);
		if(downloadEnabled) {
			itemViews[2].setText(R.string.download);
		}
	}
	
	private void createViews(Context context) {
		// enableDownload creates the views again, so the earlier items and badge go first.
		removeAllViews();
		itemViews = new TextView[itemCount];
		LayoutInflater inflater = LayoutInflater.from(context);
		for(int i = 0;i < itemCount;++i) {
			itemViews[i] = (TextView) inflater.inflate(R.layout.activity_detail_behavior_item_view, null);
			// Icons sit above the text; onMeasure sizes the badge from the first item's top
			// drawable.
			itemViews[i].setCompoundDrawablesWithIntrinsicBounds(null, iconDrawables[i], null, null);
			itemViews[i].setBackgroundResource(R.drawable.list_item_selector);
			itemViews[i].setGravity(Gravity.CENTER);
			addView(itemViews[i]);
		}
		// Added last, the badge draws above the first item.
		countView = new TextView(this.context);
		countView.setGravity(Gravity.CENTER);
		countView.setTextColor(Color.WHITE);
		addView(countView);
	}
	
	/**
	 * Order matters: drawables before views, views before labels, and initBounds before layout,
	 * because each step reads arrays now sized to four.
	 */
	public void enableDownload() {
		downloadEnabled = true;
		itemCount = 4;
		createDrawables();
		createViews(this.context);
		updateLabels();
		initBounds(this.context);
		refreshLayout();
	}
	
	/**
	 * Shrinks the badge text as the count grows: above 9999 uses the 8sp dimension, 1000 to 9999
	 * the 10sp one, 100 to 999 text_smallest_size, and any lower value, negatives included,
	 * text_extra_smaller_size.
	 */
	public final void setHistoryInfo(int currentChapter, boolean isReading, int hasReadNum) {
		if (hasReadNum > 9999) {
			countView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.text_smallest_size_8sp));
		} else if (hasReadNum > 999) {
			countView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.text_smallest_size_10sp));
		} else if (hasReadNum <= 999 && hasReadNum > 99) {
			countView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.text_smallest_size));
		} else{
			countView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.text_extra_smaller_size));
		}
		countView.setText(Integer.toString(hasReadNum));

		if (isReading) {
			itemViews[0].setText(getResources().getString(R.string.detail_continue));
		} else {
			itemViews[0].setText(R.string.detail_no_record_text);
		}
	}

	@Override
	public void initViews(Context context) {
		
	}
	
	public void animateBounce() {
		Spring spring = SpringSystem.create().createSpring();
		spring.addListener(new com.d.a.a.a(itemViews[0], View.SCALE_X));
		spring.addListener(new com.d.a.a.a(itemViews[0], View.SCALE_Y));
		spring.addListener(new com.d.a.a.a(countView, View.SCALE_X));
		spring.addListener(new com.d.a.a.a(countView, View.SCALE_Y));
		spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(10, 3));
		
		// Each setCurrentValue with true puts the spring at rest there, so the end state is a
		// spring released at 1.2 heading to 1 with zero velocity, tension 10 and friction 3.
		spring.setCurrentValue(1, true);
		spring.setEndValue(1.2f);
		spring.setCurrentValue(1.2f, true);
		spring.setEndValue(1);
		spring.setVelocity(0);
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
		this.itemCount = 3;
		createDrawables();
		createViews(context);
		updateLabels();
	}

	@Override
	public void readScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
	}

	@Override
	public void initBounds(Context context) {
		itemBounds = new Rect[itemCount];
		for(int i = 0;i < itemCount;++i) {
			itemBounds[i] = new Rect();
		}
		countBounds = new Rect();
	}
	
	public TextView getDownLoadView() {
		// Null when download is off, as index 2 then holds the reward item.
		return downloadEnabled ? itemViews[2] : null;
	}
	
	public TextView getFavoriteView() {
		return itemViews[1];
	}
	
	public TextView getHistoryView() {
		return itemViews[0];
	}
	
	public TextView getRewardView() {
	    int position = downloadEnabled ? 3 : 2;
		return itemViews[position];
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for(int i = 0;i < itemCount;++i) {
			itemViews[i].layout(itemBounds[i].left, itemBounds[i].top, itemBounds[i].right, itemBounds[i].bottom);
		}
		countView.layout(countBounds.left, countBounds.top, countBounds.right, countBounds.bottom);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sizes are computed only while screenWidth or measuredHeight is zero; later passes reuse
		// measuredHeight. The first item is measured unbounded to get its natural height, which
		// every item then uses. Example: width 1080 with 3 items gives 360 px items; a 48 px icon
		// puts the badge at x 156 to 204, one itemPadding below the top, 48 px square.
		if(screenWidth == 0 || measuredHeight == 0) {
			itemPadding = (int) getResources().getDimension(R.dimen.padding_middle);
			itemViews[0].measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

			itemWidth = screenWidth / itemCount;
			itemHeight = itemViews[0].getMeasuredHeight();
			
			for(int i = 0;i < itemCount;++i) {
				itemViews[i].measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
			}
			Drawable iconDrawable = itemViews[0].getCompoundDrawables()[1];
			int countWidth = iconDrawable.getIntrinsicWidth();
			countView.measure(MeasureSpec.makeMeasureSpec(countWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(countWidth, MeasureSpec.EXACTLY));
			
			for(int i = 0;i < itemCount;++i) {
				itemViews[i].setTextColor(Color.BLACK);
				itemViews[i].setPadding(0, itemPadding, 0, itemPadding);
				itemBounds[i].left = i * itemWidth;
				itemBounds[i].right = itemBounds[i].left + itemWidth;
				itemBounds[i].top = 0;
				itemBounds[i].bottom = itemBounds[i].top + itemHeight + itemPadding * 2;
			}
			countBounds.left = itemWidth / 2 - countWidth / 2;
			countBounds.right = countBounds.left + countWidth;
			countBounds.top = itemBounds[0].top + itemPadding;
			countBounds.bottom = countBounds.top + countWidth;
			
			// Matches each item's bottom: item height plus padding above and below.
			measuredHeight = itemHeight + (itemPadding << 1);
		}
		setMeasuredDimension(screenWidth, measuredHeight);
	}

	public final void setDownloadClickListener(
			View.OnClickListener onClickListener) {
		// Does nothing when download is off, since index 2 is then the reward item.
		if(downloadEnabled) {
			itemViews[2].setOnClickListener(onClickListener);
		}
	}

	public final void setFavoriteClickListener(
			View.OnClickListener onClickListener) {
		itemViews[1].setOnClickListener(onClickListener);
	}

	public final void setFavoriteSelected(boolean isFavorite) {
		if(isFavorite) {
			itemViews[1].setSelected(true);
		}else {
			itemViews[1].setSelected(false);
		}
	}

	public final void setFavoriteText(boolean isFavorite) {
		if(isFavorite) {
			itemViews[1].setText(R.string.detail_cancel_favorite_text);
		}else {
			itemViews[1].setText(R.string.detail_favorite_text);
		}
	}

	public final void setHistoryClickListener(
			View.OnClickListener onClickListener) {
		itemViews[0].setOnClickListener(onClickListener);
	}

	public final void setRewardClickListener(
			View.OnClickListener onClickListener) {
	    // Reward sits after download when download is enabled.
	    int position = downloadEnabled ? 3 : 2;
		itemViews[position].setOnClickListener(onClickListener);
	}
	
}
