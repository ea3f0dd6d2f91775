/*
 * Lays out an icon-headed dialog. At the top sits either a small centered icon or a wide banner
 * image. A background panel starts slightly above the image's bottom edge, a caller-supplied
 * content view sits over the panel, and an optional close button sits below. onMeasure derives
 * sizes and rectangles and measures children only while screenWidth or viewHeight is zero.
 * layoutChildren stores the rectangles that onLayout applies. Setters that switch the image or the
 * close button call the base layout's resetLayout after changing visibility.
 */
package com.sysato.comic.layouts.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

public class IconDialogView extends BaseLayout {
    private Rect bgRect;
    private Rect contentRect;
    private Rect bigIconRect;
    private Rect iconRect;
    private Rect closeRect;

    private int iconWidth;
    private int iconHeight;
    private int smallIconOffset;
    private int bigIconPadding;
    private int closeMarginTop;
    private int bigIconWidth;
    private int bigIconHeight;
    private int closeWidth;
    private int closeHeight;
    private int contentWidth;
    private int contentHeight;
    private int horizontalMargin;
    private int bgWidth;
    private int bgHeight;

    private ImageView bigIcon;
    private ImageView icon;
    private ImageView closeButton;
    private FrameLayout contentFrame;
    private View itemBg;

    public IconDialogView(Context context) {
        super(context);
    }

    @Override
    public void initAttributes(Context context) {
        Resources r = context.getResources();
        iconWidth = (int) r.getDimension(R.dimen.size_100);
        iconHeight = (int) r.getDimension(R.dimen.size_100);
        // The panel overlaps the small icon by two fifths of its height; for example, a 100 px
        // icon gives a 40 px overlap.
        smallIconOffset = iconHeight * 2 / 5;
        bigIconPadding = (int) r.getDimension(R.dimen.size_25);
    }

    @Override
    public void initListeners(Context context) {
        // These are the gap above the close button and the banner's side inset, truncated to whole
        // pixels.
        closeMarginTop = (int) context.getResources().getDimension(R.dimen.padding_45_size);
        horizontalMargin = (int) context.getResources().getDimension(R.dimen.padding_10_size);
    }

    @Override
    public void initRects(Context context) {
        bgRect = new Rect();
        iconRect = new Rect();
        bigIconRect = new Rect();
        closeRect = new Rect();
        contentRect = new Rect();
    }

    @Override
    public void initViews(Context context) {
        setBackgroundColor(Color.TRANSPARENT);
        LayoutInflater.from(context).inflate(R.layout.dialog_icon_base_view, this);
        itemBg = findViewById(R.id.item_bg);
        bigIcon = findViewById(R.id.item_big_icon);
        icon = findViewById(R.id.item_icon);
        closeButton = findViewById(R.id.item_close);
        contentFrame = findViewById(R.id.item_content);
    }

    /**
     * A null listener hides the close button, so its height and gap are left out of viewHeight
     * when the geometry is next computed.
     */
    public void setCloseButton(Object tag, OnClickListener listener) {
        if (listener != null) {
            closeButton.setVisibility(VISIBLE);
            closeButton.setTag(tag);
            closeButton.setOnClickListener(listener);
        } else {
            closeButton.setVisibility(GONE);
        }
        resetLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutView(itemBg, bgRect);
        layoutView(bigIcon, bigIconRect);
        layoutView(icon, iconRect);
        layoutView(closeButton, closeRect);
        layoutView(contentFrame, contentRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (screenWidth == 0 || viewHeight == 0) {
            screenWidth = MeasureSpec.getSize(widthMeasureSpec);
            // The banner is inset by horizontalMargin, and its height follows from its width by a
            // fixed ratio, truncated to an int.
            bigIconWidth = screenWidth - horizontalMargin;
            bigIconHeight = (int) (bigIconWidth / 2.7027028f);
            contentWidth = screenWidth;
            // The content is measured at the full width with unlimited height, so its natural
            // height sets the panel's size.
            contentFrame.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            contentHeight = contentFrame.getMeasuredHeight();
            measureUnspecified(closeButton);
            closeWidth = closeButton.getMeasuredWidth();
            closeHeight = closeButton.getMeasuredHeight();
            int bgTopOffset;
            // The panel overlap depends on which image shows: bigIconPadding for the banner,
            // smallIconOffset for the small icon.
            if (bigIcon.getVisibility() == VISIBLE) {
                bgTopOffset = bigIconPadding;
            } else {
                bgTopOffset = smallIconOffset;
            }
            bgWidth = screenWidth;
            // Adding the overlap makes the panel end exactly at the content's bottom, because the
            // panel starts that far above the image's bottom.
            bgHeight = contentHeight + bgTopOffset;
            int drawableHeight;
            if (bigIcon.getVisibility() == VISIBLE) {
                drawableHeight = bigIconHeight;
            } else {
                drawableHeight = iconHeight;
            }
            if (closeButton.getVisibility() == VISIBLE) {
                // The height is the image plus the content, plus the close button and its gap when
                // shown. For example, icon 100, content 300, close 80 and gap 45 give 525.
                viewHeight = contentHeight + drawableHeight + closeHeight + closeMarginTop;
            } else {
                viewHeight = contentHeight + drawableHeight;
            }

            measureView(itemBg, bgWidth, bgHeight);
            measureView(bigIcon, bigIconWidth, bigIconHeight);
            measureView(icon, iconWidth, iconHeight);
            measureView(closeButton, closeWidth, closeHeight);
            measureView(contentFrame, contentWidth, contentHeight);


            layoutChildren(bgTopOffset);
        }

        setMeasuredDimension(screenWidth, viewHeight);
    }

    private void layoutChildren(int bgTopOffset) {
        iconRect.top = 0;
        // The small icon is centered at the top; for example, width 1000 with a 100 px icon gives
        // left 450.
        iconRect.left = (screenWidth - iconWidth) / 2;
        iconRect.right = iconRect.left + iconWidth;
        iconRect.bottom = iconRect.top + iconHeight;


        bigIconRect.top = 0;
        // The banner is right-aligned, so its inset appears on the left.
        bigIconRect.right = screenWidth;
        bigIconRect.left = bigIconRect.right - bigIconWidth;
        bigIconRect.bottom = bigIconRect.top + bigIconHeight;

        Rect rect;
        if (bigIcon.getVisibility() == VISIBLE) {
            rect = bigIconRect;
        } else {
            rect = iconRect;
        }

        // With the small icon, an icon bottom of 100, an offset of 40 and content 300 place the
        // panel from 60 to 400 and the content from 100 to 400.
        bgRect.top = rect.bottom - bgTopOffset;
        bgRect.left = 0;
        bgRect.right = bgRect.left + bgWidth;
        bgRect.bottom = bgRect.top + bgHeight;

        contentRect.top = rect.bottom;
        contentRect.left = 0;
        contentRect.right = contentRect.left + contentWidth;
        contentRect.bottom = contentRect.top + contentHeight;


        if (closeButton.getVisibility() == VISIBLE) {
            // The close button is centered under the panel, closeMarginTop below the panel's
            // bottom.
            closeRect.top = bgRect.bottom + closeMarginTop;
            closeRect.left = (screenWidth - closeWidth) / 2;
            closeRect.right = closeRect.left + closeWidth;
            closeRect.bottom = closeRect.top + closeHeight;
        } else {
            // A hidden close button gets an empty rectangle at the origin.
            closeRect.top = 0;
            closeRect.left = 0;
            closeRect.right = 0;
            closeRect.bottom = 0;
        }
    }

    public void setBigIconResource(@DrawableRes int resId) {
        // The small icon is hidden and the banner is shown.
        icon.setVisibility(GONE);
        bigIcon.setVisibility(VISIBLE);
        bigIcon.setImageResource(resId);
        resetLayout();
    }

    public void setCancelListener(OnClickListener listener) {
        setCloseButton(null, listener);
    }

    /**
     * Replaces any earlier content; its height is read only when onMeasure rebuilds the geometry.
     */
    public void setContentView(View view) {
        contentFrame.removeAllViews();
        contentFrame.addView(view);
    }

    /**
     * Sets the small icon's image and hides the banner, so the small-icon overlap and height
     * apply.
     */
    public void setIconResource(@DrawableRes int resId) {
        icon.setImageResource(resId);
        bigIcon.setVisibility(View.GONE);
        resetLayout();
    }
}
