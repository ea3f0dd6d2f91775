/*
 * Places a title text and optional icons on one row. The title sits at the left edge and a badge
 * area near the right. A right icon sits at the right margin with middle icons chained leftward
 * from it, a left icon lies inside the badge and an end icon shares the right margin. onMeasure
 * sizes each icon from its drawable's intrinsic size, derives the badge size from those, then
 * fills the rects in a fixed order because later rects read earlier ones. onLayout places each
 * non-null child into its rect.
 */
package com.sysato.comic.apps.book.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

/**
 * Title row whose child positions are computed during the first measure (and again after a new
 * title), stored in Rects and applied in onLayout.
 */
public class BookDetailNewTitleView extends BaseLayout {

	private TextView titleView;
	private Rect titleRect;
	private int titleWidth;
	private int titleHeight;

	/**
	 * Badge padding unit: four of it widen the badge, and two offset the left icon from the
	 * badge's left edge.
	 */
	private int payPadding;

	private ImageView badgeIcon;
	private Rect badgeRect;
	private int badgeWidth;
	private int badgeHeight;

	/**
	 * 左端的图标
	 */
	private ImageView leftIcon;
	private Rect leftIconRect;
	private int leftIconWidth;
	private int leftIconHeight;
	/**
	 * 右端的图标
	 */
	private Rect rightIconRect;
	private ImageView rightIcon;
	private int rightIconWidth;
	private int rightIconHeight;
	/**
	 * 中间的图标
	 */
	private Rect[] iconRects;
	private int[] iconWidths;
	private ImageView[] icons;
	private int iconCount;
	/**
	 * Read from padding_middle; it only adds twice to the left icon height to give the badge
	 * height.
	 */
	private int iconSpacing;

	private int largePadding;
	private ImageView endIcon;
	private Rect endIconRect;
	private int endIconWidth;
	/**
	 * Shared height of all middle icons, copied from the right icon's height.
	 */
	private int iconHeight;
	private int endIconHeight;

	/**
	 * Used by both the right icon and the end icon, so the two share the same right edge.
	 */
	private int rightMargin;

	public BookDetailNewTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initAttributes(Context context) {
	}

	@Override
	public void initListeners(Context context) {
		Resources res = context.getResources();
		iconSpacing = (int) res.getDimension(R.dimen.padding_middle);
		largePadding = (int) res.getDimension(R.dimen.padding_xxx_large);
		rightMargin = (int) res.getDimension(R.dimen.padding_middle);
		payPadding = (int) res.getDimension(R.dimen.detail_episode_item_pay_padding);
	}

	@Override
	public void initRects(Context context) {
		titleRect = new Rect();
	}

	@Override
	public void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.activity_detail_book_new_title_view, this);
		titleView = (TextView) findViewById(R.id.book_detail_new_title_view);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The title is always placed; each icon is placed only when its view exists.
		layoutView(titleView, titleRect);
		if (badgeIcon != null) {
			layoutView(badgeIcon, badgeRect);
		}
		if (icons != null) {
			for (int i = icons.length - 1; i >= 0; i--) {
				layoutView(icons[i], iconRects[i]);
			}
		}
		if (rightIcon != null) {
			layoutView(rightIcon, rightIconRect);
		}
		if (leftIcon != null) {
			layoutView(leftIcon, leftIconRect);
		}
		if (endIcon != null) {
			layoutView(endIcon, endIconRect);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sizes and rects are computed only on the first pass and after setNewTitle resets the
		// layout. Other passes re-measure children with the stored sizes.
		if (screenWidth == 0 || viewHeight == 0) {
			screenWidth = View.MeasureSpec.getSize(widthMeasureSpec);
			// Measured without limits, so a long title can be wider than screenWidth.
			measureUnspecified(titleView);
			titleWidth = titleView.getMeasuredWidth();
			titleHeight = titleView.getMeasuredHeight();

			// Order matters: the right icon's height feeds iconHeight in measureIcons, and
			// computeWidth needs every icon size first.
			measureRightIcon();
			measureIcons();
			measureLeftIcon();
			computeWidth();
			measureEndIcon();

			// The row is as tall as the title, so a taller icon gets a negative top: 48 px in a 40
			// px row starts at -4.
			viewHeight = titleHeight;
			titleRect.left = 0;
			titleRect.right = titleWidth;
			titleRect.top = 0;
			titleRect.bottom = viewHeight;

			// The badge goes first because layoutLeftIcon reads badgeRect.left and layoutRightIcon
			// reads badgeRect.top. layoutIcons in turn chains off rightIconRect.
			layoutBadge();
			layoutLeftIcon();
			layoutRightIcon();
			layoutIcons();
			layoutEndIcon();
		}
		// Every pass re-measures the children at the stored sizes, so each stays exactly as large
		// as its rect.
		measureView(titleView, titleWidth, titleHeight);
		if (badgeIcon != null) {
			measureView(badgeIcon, badgeWidth, badgeHeight);
		}
		if (leftIcon != null) {
			measureView(leftIcon, leftIconWidth, leftIconHeight);
		}
		if (icons != null) {
			for (int i = 0, length = icons.length; i < length; i++) {
				measureView(icons[i], iconWidths[i], iconHeight);
			}
		}
		if (rightIcon != null) {
			measureView(rightIcon, rightIconWidth, rightIconHeight);
		}
		if (endIcon != null) {
			measureView(endIcon, endIconWidth, endIconHeight);
		}
		// The width comes from the first pass's spec, not from the current one.
		setMeasuredDimension(screenWidth, viewHeight);
	}

	private void layoutEndIcon() {
		if (endIcon != null) {
			endIconRect.right = screenWidth - rightMargin;
			endIconRect.left = endIconRect.right - endIconWidth;
			// Centred vertically: with viewHeight 60 and an icon 24 tall, top is 18.
			endIconRect.top = (viewHeight - endIconHeight) >> 1;
			endIconRect.bottom = endIconRect.top + endIconHeight;
		}
	}

	private void measureEndIcon() {
		if (endIcon != null) {
			Drawable drawable = endIcon.getDrawable();
			endIconWidth = drawable.getIntrinsicWidth();
			endIconHeight = drawable.getIntrinsicHeight();
		}
	}

	private void layoutBadge() {
		if (badgeRect == null) {
			return;
		}
		badgeRect.right = screenWidth - largePadding;
		badgeRect.left = badgeRect.right - badgeWidth;
		badgeRect.top = (viewHeight - badgeHeight) >> 1;
		badgeRect.bottom = badgeRect.top + badgeHeight;
	}

	private void computeWidth() {
		int iconsWidth = 0;
		for (int i = 0; i < iconCount; i++) {
			iconsWidth += iconWidths[i];
		}
		// Two middle icons of 40, a right icon of 30 and payPadding 6 give 80 + 30 + 30 + 24 =
		// 164. A left icon of 20 with iconSpacing 12 gives height 44.
		badgeWidth = iconsWidth + rightIconWidth + rightIconWidth + (payPadding << 2);
		badgeHeight = leftIconHeight + (iconSpacing << 1);
	}

	private void layoutIcons() {
		for (int i = 0; i < iconCount; i++) {
			if (i == 0) {
				// Icon 0 sits directly left of the right icon, and each next icon directly left of
				// the previous one, with no spacing.
				iconRects[i].right = rightIconRect.left;
			} else {
				iconRects[i].right = iconRects[i - 1].left;
			}
			iconRects[i].left = iconRects[i].right - iconWidths[i];
			iconRects[i].top = rightIconRect.top;
			iconRects[i].bottom = iconRects[i].top + iconHeight;
		}
	}

	private void measureIcons() {
		if (iconCount > 0) {
			for (int i = 0; i < iconCount; i++) {
				iconWidths[i] = icons[i].getDrawable().getIntrinsicWidth();
			}
			iconHeight = rightIconHeight;
		}
	}

	private void layoutLeftIcon() {
		if (leftIconRect == null) {
			return;
		}
		// Two payPadding units inside the badge's left edge: 12 px with payPadding 6.
		leftIconRect.left = badgeRect.left + (payPadding << 1);
		leftIconRect.right = leftIconRect.left + leftIconWidth;
		leftIconRect.top = (viewHeight - leftIconHeight) >> 1;
		leftIconRect.bottom = leftIconRect.top + leftIconHeight;
	}

	private void measureLeftIcon() {
		if (leftIcon != null) {
			leftIconWidth = leftIcon.getDrawable().getIntrinsicWidth();
			leftIconHeight = leftIcon.getDrawable().getIntrinsicHeight();
		}
	}

	private void layoutRightIcon() {
		if (rightIconRect == null) {
			return;
		}
		rightIconRect.right = screenWidth - rightMargin;
		rightIconRect.left = rightIconRect.right - rightIconWidth;
		// Centred in the badge, not the row: badge top 10, badge height 44 and icon height 24 put
		// the icon's top at 20.
		rightIconRect.top = badgeRect.top + ((badgeHeight - rightIconHeight) >> 1);
		rightIconRect.bottom = rightIconRect.top + rightIconHeight;
	}

	private void measureRightIcon() {
		if (rightIcon != null) {
			Drawable drawable = rightIcon.getDrawable();
			if (drawable == null) {
				// A right icon without a drawable keeps its earlier sizes, which are 0 on first
				// use.
				return;
			}
			rightIconWidth = drawable.getIntrinsicWidth();
			rightIconHeight = drawable.getIntrinsicHeight();
		}
	}

	public void setNewTitle(String title) {
		titleView.setText(title);
		resetLayout();
	}
}
