/*
 * Shows a screen of related apps and suggestions fetched from the server. onCreate computes shared
 * pixel metrics once, builds the grid and views, and calls loadData, which starts one request for
 * each section still in STATE_NONE. responseListener routes each reply by its type to onAppsLoaded
 * or onSuggestionsLoaded, which rebuild the views and set that section's state. updateVisibility
 * maps the two states onto the progress, loading and empty views, and tapping the empty text
 * retries. Every item view carries a tag that clickListener reads to open a link, start a download
 * or launch an installed app.
 */
package com.bravovio.family;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.image.ImageLoader;

import com.bravovio.family.model.FamilyApps;
import com.bravovio.family.model.Suggestions;
import com.bravovio.util.SearchRepository;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import java.util.concurrent.locks.ReentrantLock;

public class FamilyActivity extends Activity {
	/**
	 * Held while a successful reply rebuilds its views and sets its state; it is static, so every
	 * instance of the activity shares it.
	 */
	private static final ReentrantLock dataLock = new ReentrantLock();
	/**
	 * Caches the tablet test for the life of the process, so the first activity's screen decides
	 * it.
	 */
	private static boolean tabletChecked = false;
	private static boolean isTablet;
	/**
	 * Pixel sizes shared by the grid and item views; onCreate fills them only while itemSize is
	 * still 0, so later instances reuse the first computed values.
	 */
	private static int itemSize;
	private static int spacing;
	private static int padding;
	private static int verticalGap;
	private static int columnCount;
	/**
	 * Reports whether the package is installed by asking for its ApplicationInfo, with
	 * NameNotFoundException meaning absent; null and empty names count as absent without a lookup.
	 */
	private static boolean isPackageInstalled(Context context, String packageName) {
		if (packageName==null || "".equals(packageName)) {
			return false;
		}
		try {
			context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Returns the first listed package that is installed, or null if none is, so the order of the
	 * array sets which package wins.
	 */
	private static String findInstalledPackage(Context context, String[] packageNames) {
		for (String packageName : packageNames) {
			if (isPackageInstalled(context, packageName)) {
				return packageName;
			}
		}
		return null;
	}
	
	
	/**
	 * Per-section request state: STATE_NONE means never loaded or failed (and so retryable),
	 * STATE_LOADING means a request is in flight, STATE_LOADED means the views were built.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_LOADED = 2;
	
	private int appsState = STATE_NONE;
	private int suggestionsState = STATE_NONE;
	private LinearLayout container;
	private AppGridView appGrid;
	private AppItemView[] appViews;
	private SuggestionView[] suggestionViews;
	private ProgressBar progressBar;
	private TextView loadingText;
	private TextView emptyText;
	
	/**
	 * Type 0 is the apps reply and 1 the suggestions reply, matching the values loadData passes to
	 * the two load calls; null replies and other types are ignored.
	 */
	private ResultListener responseListener = new ResultListener() {
		@Override
		public void onResponse(ResponseData responseData) {
			if (responseData != null) {
				switch (responseData.type) {
				case 0:
					onAppsLoaded((FamilyApps) responseData.data);
					break;
				case 1:
					onSuggestionsLoaded((Suggestions) responseData.data);
				}
			}
		}
	};
	
	/**
	 * Acts on the tag the item views store: a FamilyApp or a Suggestion means the item is not
	 * installed, and a String is the package name of an installed app.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag instanceof FamilyApps.FamilyApp) {
				FamilyApps.FamilyApp app = (FamilyApps.FamilyApp)tag;
				// With no md5, clickUrl is opened as a plain view intent; with an md5, it goes to
				// launchDownload together with the md5 and the name.
				if (TextUtils.isEmpty(app.md5)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(app.clickUrl));
					startActivity(intent);
				} else {
					SearchRepository.launchDownload(FamilyActivity.this, app.clickUrl, app.md5, app.name);
				}
			} else if (tag instanceof Suggestions.Suggestion) {
				Suggestions.Suggestion sgt = (Suggestions.Suggestion)tag;
				if (TextUtils.isEmpty(sgt.md5)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(sgt.clickUrl));
					startActivity(intent);
				} else {
					SearchRepository.launchDownload(FamilyActivity.this, sgt.clickUrl, sgt.md5, sgt.name);
				}
			} else if (tag instanceof String) {
				// Installed app: the tag holds its package name
				Intent intent = getPackageManager().getLaunchIntentForPackage((String)tag);
				// getLaunchIntentForPackage gives null for a package with no launcher entry, in
				// which case the tap does nothing.
				if (intent != null) {
					startActivity(intent);
				}
			}
		}
	};
	
	/**
	 * Only sections in STATE_NONE are requested, so a retry after one section loaded reloads just
	 * the one that failed.
	 */
	private void loadData() {
		if (appsState == STATE_NONE) {
			appsState = STATE_LOADING;
			FamilyApiClient.loadApps(getPackageName(), isTablet(this), 0, responseListener);
		}
		if (suggestionsState == STATE_NONE) {
			suggestionsState = STATE_LOADING;
			FamilyApiClient.loadSuggestions(getPackageName(), isTablet(this), 1, responseListener);
		}
		// Called after both state changes so the progress views appear at once.
		updateVisibility();
	}
	
	// Screens with a diagonal over 5 inches count as tablets
	private static boolean isTablet(Activity act) {
		if (!tabletChecked) {
			tabletChecked = true;
			DisplayMetrics dm = act.getResources().getDisplayMetrics();
			int widthPixels = dm.widthPixels;
			int heightPixels = dm.heightPixels;
			int densityDpi = dm.densityDpi;
			// Diagonal in pixels divided by dpi gives inches; for example 1080x1920 at 480 dpi
			// gives about 2203 / 480, or roughly 4.6, which is not a tablet.
			double diagonalPixels = Math.sqrt((widthPixels*widthPixels) + (heightPixels*heightPixels));
			double screenSize =  diagonalPixels / densityDpi;
			isTablet = (screenSize > 5);
		}
		return isTablet;
	}
	
	
	/**
	 * A null reply or a status other than "success" resets the section to STATE_NONE, so
	 * updateVisibility shows the empty text and a tap on it requests the section again.
	 */
	private void onAppsLoaded(FamilyApps apps) {
		if (apps != null && "success".equals(apps.status)) {
			dataLock.lock();
			showApps(apps);
			appsState = STATE_LOADED;
			updateVisibility();
			dataLock.unlock();
		} else {
			appsState = STATE_NONE;
			updateVisibility();
		}
	}
	
	private void onSuggestionsLoaded(Suggestions sgts) {
		if (sgts != null && "success".equals(sgts.status)) {
			dataLock.lock();
			showSuggestions(sgts);
			suggestionsState = STATE_LOADED;
			updateVisibility();
			dataLock.unlock();
		} else {
			suggestionsState = STATE_NONE;
			updateVisibility();
		}
	}
	
	/**
	 * Loading wins over failure: the empty text shows only once neither request is in flight and
	 * at least one section is still STATE_NONE, and all three views hide only when both sections
	 * are loaded.
	 */
	private void updateVisibility() {
		if (appsState == STATE_LOADING || suggestionsState == STATE_LOADING) {
			progressBar.setVisibility(View.VISIBLE);
			loadingText.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
		} else if (appsState == STATE_NONE || suggestionsState == STATE_NONE)  {
			progressBar.setVisibility(View.GONE);
			loadingText.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
			loadingText.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (itemSize<=0) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			itemSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, dm);
			spacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
			padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm);
			verticalGap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm);
			// A column needs itemSize + 2*spacing + 2*padding, which is 84dp; at density 3 that is
			// 252px, so a 1080px width gives 4 columns.
			columnCount = dm.widthPixels / (itemSize+2*spacing+2*padding);
		}
		
		setContentView(LayoutRes2.familyLayout);
		
		container = (LinearLayout) findViewById(IdRes2.container);
		
		appGrid = new AppGridView(this);
		// Index 0 puts the grid above the layout's other children; suggestions are appended after
		// them.
		container.addView(appGrid, 0);
		
		progressBar = (ProgressBar)findViewById(IdRes2.progressBar);
		loadingText = (TextView)findViewById(IdRes2.loadingText);
		
		emptyText = (TextView)findViewById(IdRes2.emptyText);
		emptyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		
		ImageView backButton = (ImageView)findViewById(IdRes2.backButton);
		// 0x7F is 127, so the back icon is drawn at about half opacity while pressed.
		backButton.setImageDrawable( DrawableUtils.createPressedDrawable(FamilyActivity.this, DrawableRes2.backIcon, 0x7F) );
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FamilyActivity.this.finish();
			}
		});
		loadData();
	}
	
	/**
	 * Removes the previous item views before it adds new ones, so repeated replies do not stack
	 * duplicates.
	 */
	public void showApps(FamilyApps apps) {
		if (appViews != null) {
			for (AppItemView view : appViews) {
				appGrid.removeView(view);
			}
			appViews = null;
		}
		
		if (apps!=null && apps.apps!=null && apps.apps.length>0) {
			int count = apps.apps.length;
			// Fill whole rows; the slots past the last app show a placeholder
			int rowCount = (count + columnCount - 1) / columnCount;
			// Ceiling division, for example 7 apps in 4 columns gives (7+3)/4 = 2 rows, 8 views,
			// and the last one gets a placeholder.
			int viewCount = rowCount * columnCount;
			appViews = new AppItemView[viewCount];
			for (int i=0; i<viewCount; ++i) {
				appViews[i] = new AppItemView(this);
				appViews[i].bind(i<count ? apps.apps[i] : null);
				appGrid.addView(appViews[i]);
			}
		}
		appGrid.requestLayout();
	}
	
	/**
	 * Like showApps, this removes the old views first; the new ones go at the end of the
	 * container, below the grid.
	 */
	public void showSuggestions(Suggestions sgts) {
		if (suggestionViews != null) {
			for (SuggestionView view : suggestionViews) {
				container.removeView(view);
			}
			suggestionViews = null;
		}
		
		if (sgts!=null && sgts.suggestions!=null && sgts.suggestions.length>0) {
			int count = sgts.suggestions.length;
			suggestionViews = new SuggestionView[count];
			for (int i=0; i<count; ++i) {
				suggestionViews[i] = new SuggestionView(this);
				suggestionViews[i].bind( sgts.suggestions[i] );
				container.addView(suggestionViews[i]);
			}
		}
		container.requestLayout();
	}
	
	/**
	 * Lays out appViews row by row using the shared column count, and splits the spare width
	 * evenly into the gaps between the columns.
	 */
	private class AppGridView extends ViewGroup {
		private int viewWidth;
		private int rowHeight;
		
		public AppGridView(Context context) {
			super(context);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			if (appViews != null) {
				int itemWidth = itemSize + 2*spacing + 2*padding;
				// The leftover width is split into columnCount+1 gaps; with 1080px and 4 columns
				// of 252px this gives (1080-1008)/5 = 14.
				int hspacing = (viewWidth - columnCount*itemWidth) / (columnCount+1);
				int top = 0;
				int left = hspacing+padding;
				int size = appViews.length;
				for (int i=0; i<size; ++i) {
					appViews[i].layout(left, top, left+itemWidth, top+rowHeight);
					// The last column of each row moves top down by one row height and resets left
					// to the first column.
					if (i%columnCount == columnCount-1) {
						top += rowHeight;
						left = hspacing+padding;
					} else {
						left += itemWidth+hspacing;
					}
				}
			}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			viewWidth = MeasureSpec.getSize(widthMeasureSpec);
			int totalHeight = 0;
			// Children are measured unconstrained, and the tallest one sets rowHeight for every
			// row.
			int wSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			if (appViews != null) {
				rowHeight =0;
				for (ViewGroup view : appViews) {
					view.measure(wSpec, wSpec);
					rowHeight = Math.max(rowHeight, view.getMeasuredHeight());
				}
				// appViews.length is always a whole number of rows, so this ceiling is exact;
				// verticalGap is then added below the last row.
				totalHeight = ((appViews.length+columnCount-1)/columnCount) * rowHeight;
			}
			setMeasuredDimension(viewWidth, totalHeight + verticalGap);
		}
	}
	
	/**
	 * A single grid cell: a square icon of itemSize inset by spacing, with the label beneath at
	 * the full cell width.
	 */
	private class AppItemView extends ViewGroup {
		private ImageView icon;
		private TextView label;
		private View divider;
		private int textHeight;
		
		public AppItemView(Context context) {
			super(context);
			LayoutInflater.from(context).inflate(LayoutRes2.appItemLayout, this);
			icon = (ImageView)findViewById(IdRes2.icon);
			label = (TextView)findViewById(IdRes2.label);
			divider = findViewById(IdRes2.divider);
		}
		
		/**
		 * A null app gives a placeholder cell with muted text and no click listener; an installed
		 * app is tagged with its package name and shows iconUrl, and otherwise the cell is tagged
		 * with the model and shows iconUrlGray.
		 */
		public void bind(FamilyApps.FamilyApp app) {
			if (app==null) {
				label.setText(StringRes2.unknownAppName);
				label.setTextColor(getContext().getResources().getColor(ColorRes.mutedTextColor));
				icon.setImageResource(DrawableRes2.placeholderIcon);
				setOnClickListener(null);
			} else {
				label.setText(app.name);
				label.setTextColor(getContext().getResources().getColor(ColorRes.primaryTextColor));
				String pkg = findInstalledPackage(getContext(), app.packageNames);
				if (pkg != null) {
					setTag(pkg);
					ImageLoader.display(app.iconUrl, icon, DrawableRes2.placeholderIcon);
				} else {
					setTag(app);
					ImageLoader.display(app.iconUrlGray, icon, DrawableRes2.placeholderIcon);
				}
				setOnClickListener(clickListener);
			}
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			icon.layout(spacing, spacing, spacing+itemSize, spacing+itemSize);
			label.layout(0, spacing+itemSize, itemSize+2*spacing, spacing+itemSize+textHeight);
			// The divider spans the whole cell, as wide as the label and as tall as the measured
			// height.
			divider.layout(0, 0, itemSize+2*spacing, itemSize+textHeight+2*spacing);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Only the label is measured, at the exact cell width, and its height plus the icon
			// and the two spacings give the cell height.
			int wSpec = MeasureSpec.makeMeasureSpec(itemSize + 2*spacing, MeasureSpec.EXACTLY);
			int hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			label.measure(wSpec, hSpec);
			textHeight = label.getMeasuredHeight();
			setMeasuredDimension(itemSize+2*spacing, itemSize+textHeight+2*spacing);
		}
	}
	
	/**
	 * A full-width suggestion row: the image sized to the row width, a title below it, and a
	 * divider framing both.
	 */
	private class SuggestionView extends ViewGroup {
		/**
		 * Size of the last loaded bitmap, set by imageCallback; 0 while a placeholder is shown,
		 * which makes onMeasure use the default ratio.
		 */
		private int width;
		private int height;
		private int measuredWidth;
		private int imageHeight;
		private int textHeight;
		
		private ImageView icon;
		private TextView title;
		private View divider;
		
		public SuggestionView(Context context) {
			super(context);
			LayoutInflater.from(context).inflate(LayoutRes2.suggestionLayout, this);
			icon = (ImageView)findViewById(IdRes2.icon);
			title = (TextView)findViewById(IdRes2.label);
			divider = findViewById(IdRes2.divider);
		}
		
		/**
		 * The title is formatted from the name and the description; tagging the view with the item
		 * sends taps to the Suggestion branch of clickListener.
		 */
		public void bind(Suggestions.Suggestion item) {
			title.setText(getString(StringRes2.suggestionTitleFormat, item.name, item.description));
			ImageLoader.displayWithHandler(item.imageUrl, imageCallback, icon, DrawableRes2.suggestionPlaceholder);
			setTag(item);
			setOnClickListener(clickListener);
		}
		
		// Remembers the bitmap size so the image keeps its aspect ratio
		private ImageLoader.DisplayHandler imageCallback = new ImageLoader.DisplayHandler() {
			@Override
			public void showBitmap(Object container, Bitmap bitmap) {
				// A null bitmap leaves both the stored size and the current image unchanged.
				if (bitmap != null) {
					width = bitmap.getWidth();
					height = bitmap.getHeight();
					((ImageView)container).setImageBitmap(bitmap);
				}
			}
			@Override
			public void showPlaceholder(Object container, int placeholderResId) {
				width = 0;
				height = 0;
				((ImageView)container).setImageResource(placeholderResId);
			}
		};
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// The image starts verticalGap+spacing from the top, the title follows one spacing
			// below it with spacing insets on each side, and the divider covers from the image top
			// to the title bottom.
			icon.layout(0, verticalGap+spacing, measuredWidth, verticalGap+spacing+imageHeight);
			title.layout(spacing, verticalGap+spacing*2+imageHeight, measuredWidth-spacing, verticalGap+spacing*2+imageHeight+textHeight);
			divider.layout(0, verticalGap+spacing, measuredWidth, verticalGap+spacing*2+imageHeight+textHeight);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w = measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			// Default 282:640 ratio, multiplied before dividing so only the end result is
			// truncated; w=1080 gives 304560/640 = 475.
			imageHeight = 282 * w/640;
			if (width>0 && height>0) {
				// With a loaded bitmap the row keeps its aspect ratio, so 600x300 at w=1080 gives
				// 1080*300/600 = 540.
				imageHeight = w * height / width;
			}
			int wSpec = MeasureSpec.makeMeasureSpec(measuredWidth - 2*spacing, MeasureSpec.EXACTLY);
			int hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			title.measure(wSpec, hSpec);
			textHeight = title.getMeasuredHeight();
			// Height is verticalGap plus spacing above the image, between image and title, and
			// below the title.
			setMeasuredDimension(measuredWidth, imageHeight+textHeight+3*spacing+verticalGap);
		}
	}
}
