/*
 * One item of a dock bar: an icon with a label under it, plus a number badge or a dot placed just
 * right of the item's centre. The item is a third of the display width, read from the window's
 * display metrics. Its height is the icon's intrinsic height plus the text height, minus an
 * overlap of 19/97 of the icon height. Geometry is measured and laid out once and cached while
 * screenWidth and viewHeight are non-zero. setNotice shows a count capped at 99 and hides the dot;
 * setNoticePointVisibility toggles the dot.
 */
package com.sysato.comic.layouts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;

public class DockBarItemView extends BaseLayout {

    private ImageView iconView;
    private TextView textView;
    private ImageView noticeDotView;
    private TextView noticeNumView;

    private Rect iconRect;
    private Rect textRect;
    private Rect noticeNumRect;
    private Rect noticeDotRect;

    private int iconMaxWidth;
    private int iconHeight;
    private int noticeNumWidth;
    private int noticeNumHeight;
    private int noticeDotWidth;
    private int noticeDotHeight;
    private int textWidth;
    private int textHeight;

    /**
     * Vertical overlap between icon and text, derived from the icon height in measureIconAndText.
     */
    private int iconOffset;

    private int noticePaddingLeft;
    private int noticePaddingTop;
    /**
     * Full display width in pixels. The inherited screenWidth holds this item's own width, a third
     * of it; getScreenWidth returns the former and getViewWidth the latter.
     */
    private int displayWidth;

    public DockBarItemView(Context context) {
        this(context, null);
    }

    public DockBarItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    private void layoutNoticeDotRect() {
        // The right edge sits noticePaddingLeft right of the item's centre. For example, with
        // width 360 and padding 30 the right edge is 210.
        noticeDotRect.right = screenWidth / 2 + noticePaddingLeft;
        noticeDotRect.left = noticeDotRect.right - noticeDotWidth;
        noticeDotRect.top = this.noticePaddingTop;
        noticeDotRect.bottom = noticeDotRect.top + noticeDotHeight;
    }

    private void measureNoticeDot() {
        // Unspecified specs let the dot take its natural size.
        noticeDotView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        noticeDotWidth = noticeDotView.getMeasuredWidth();
        noticeDotHeight = noticeDotView.getMeasuredHeight();
    }

    private void layoutNoticeNumRect() {
        noticeNumRect.right = screenWidth / 2 + noticePaddingLeft;
        noticeNumRect.left = noticeNumRect.right - noticeNumWidth;
        noticeNumRect.top = this.noticePaddingTop;
        noticeNumRect.bottom = noticeNumRect.top + noticeNumHeight;
    }

    private void measureNoticeNum() {
        noticeNumView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        noticeNumWidth = noticeNumView.getMeasuredWidth();
        noticeNumHeight = noticeNumView.getMeasuredHeight();
    }

    private void layoutIconAndText() {
        iconRect.left = 0;
        iconRect.right = iconRect.left + iconMaxWidth;
        iconRect.top = 0;
        iconRect.bottom = iconRect.top + iconHeight;

        textRect.left = 0;
        textRect.right = textRect.left + textWidth;

        // The text is raised by half the overlap. With an icon 97 tall (offset 19) and text 40
        // tall, viewHeight is 118 and the text spans 69 to 109. The icon spans 0 to 97, so they
        // overlap.
        textRect.bottom = this.viewHeight - (iconOffset/2);
        textRect.top = textRect.bottom - textHeight;
    }

    private void measureIconAndText() {

        // making both icon view and action text view have the same width
        screenWidth = displayWidth/ 3;
        iconMaxWidth = screenWidth;
        textWidth = screenWidth;


        textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        textHeight = textView.getMeasuredHeight();

        // The icon view must already hold a drawable when first measured, since its intrinsic
        // height sets the item height.
        iconHeight = iconView.getDrawable().getIntrinsicHeight();
        // Multiplies before dividing so the integer ratio keeps precision, e.g. 97 gives 19 and
        // 150 gives 2850 / 97 = 29.
        iconOffset = (iconHeight*19/97);
        viewHeight = iconHeight + textHeight - iconOffset;
    }

    private void applyFixedSizes() {
        // Forces icon and text to exactly the computed sizes so their measured sizes match the
        // rectangles from layoutIconAndText.
        iconView.measure(MeasureSpec.makeMeasureSpec(iconMaxWidth, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(iconHeight, MeasureSpec.EXACTLY));
        textView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.EXACTLY));
    }

    public final void setIcon(int resId) {
        this.iconView.setImageResource(resId);
    }

    public final void setIcon(Bitmap bitmap) {
        this.iconView.setImageBitmap(bitmap);
    }

    public final void setText(int resId) {
        this.textView.setText(resId);

    }

    public final void setText(String text) {
        this.textView.setText(text);
    }

    public final void setNotice(int notify) {
        if(notify > 0) {

            // Counts over 99 show as "99", e.g. 150 displays 99.
            notify = notify > 99 ? 99 : notify;
            noticeNumView.setVisibility(VISIBLE);
            noticeDotView.setVisibility(GONE);
            noticeNumView.setText(String.valueOf(notify));
        }
        else{
            // Hides only the number and leaves the dot's visibility as it is.
            noticeNumView.setVisibility(View.GONE);
        }
        // Asks for new layout because the badge width was measured for the old text.
        resetLayout();
    }

    public final void setNoticePointVisibility(boolean visiblity) {
        if(visiblity) {
            noticeDotView.setVisibility(VISIBLE);
        }else{
            noticeDotView.setVisibility(GONE);
        }
    }

    public final int getScreenWidth() {
        return this.displayWidth;
    }
    public final int getViewWidth() {
        return this.screenWidth;
    }

    public final int getViewHeight() {
        return this.viewHeight;
    }

    /**
     * Reads the count back from the badge text, so it is at most 99 for counts set through
     * setNotice. An empty text gives 0.
     */
    public final int getNoticeNum() {
        String numText = this.noticeNumView.getText().toString();

        return TextUtils.isEmpty(numText) ? 0 : Integer.parseInt(numText);


    }
    @Override
    public void initRects(Context context) {

        iconRect = new Rect();
        textRect = new Rect();

        noticeNumRect = new Rect();
        noticeDotRect = new Rect();
    }

    @Override
    public void initAttributes(Context context) {

        // The width comes from the default display's metrics rather than from any measure spec.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        displayWidth = outMetrics.widthPixels;
    }

    @Override
    public void initListeners(Context context) {
        Resources res = context.getResources();
        noticePaddingTop = (int) res.getDimension(R.dimen.dock_item_notice_padding_top);
        noticePaddingLeft = (int) res.getDimension(R.dimen.dock_item_notice_padding_left);
    }

    @Override
    public void initViews(Context context) {

        // getDefaultBackground comes from the inherited BaseLayout.
        setBackground(getDefaultBackground(context));

        LayoutInflater.from(context).inflate(R.layout.activity_main_dock_bar_item_view, this);

        iconView = (ImageView) findViewById(R.id.dock_bar_item_image_view);
        textView = (TextView) findViewById(R.id.dock_bar_item_text_view);
        noticeNumView = (TextView) findViewById(R.id.dock_bar_item_notice_num_view);
        noticeDotView = (ImageView) findViewById(R.id.dock_bar_item_notice_dot_view);

    }



    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        iconView.layout(iconRect.left, iconRect.top, iconRect.right, iconRect.bottom);
        textView.layout(textRect.left, textRect.top, textRect.right, textRect.bottom);
        noticeDotView.layout(noticeDotRect.left, noticeDotRect.top, noticeDotRect.right, noticeDotRect.bottom);
        noticeNumView.layout(noticeNumRect.left, noticeNumRect.top, noticeNumRect.right, noticeNumRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Sizes are computed once and then served from the cache.
        if( screenWidth == 0 ||viewHeight == 0){

            measureIconAndText();

            applyFixedSizes();

            measureNoticeNum();

            measureNoticeDot();

            // Re-measures the number badge exactly at its natural size, which measureNoticeNum
            // must have recorded first.
            noticeNumView.measure(MeasureSpec.makeMeasureSpec(noticeNumWidth, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(noticeNumHeight, MeasureSpec.EXACTLY));

            layoutIconAndText();

            layoutNoticeNumRect();

            layoutNoticeDotRect();
        }

        // Reports a third of the display width regardless of widthMeasureSpec.
        setMeasuredDimension(screenWidth, viewHeight);
    }
}
