/*
 * Shows a single row of tag labels, keeping only as many leading tags as fit across the given
 * width. setTagTitles clears the old children, reads spacing and padding, builds one TextView per
 * title and then one Rect per view. That order matters because each step uses what the one before
 * it set. onMeasure measures the tags left to right, counts those that fit and fills their rects,
 * and onLayout places just that many. Tags past the cutoff stay attached as children but get no
 * layout.
 */
package com.sysato.comic.layouts.detail;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

public class DetailInfoTagView extends BaseLayout {
    private TextView[] tagViews;
    private String[] tagTitles;
    private int tagSpacing;
    private int tagHeight;
    /**
     * Measured width of each tag, indexed like tagViews and tagTitles.
     */
    private int[] tagWidths;
    private Rect[] tagRects;
    /**
     * Number of leading tags that fit in one row, recomputed on every measure pass.
     */
    private int visibleTagCount = 0;
    private int paddingVertical;
    private int paddingHorizontal;

    public DetailInfoTagView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Drops all arrays and child views so that a new title set starts from nothing.
     */
    private void resetTags() {
        tagViews = null;
        tagWidths = null;
        tagRects = null;
        visibleTagCount = 0;
        tagHeight = 0;
        removeAllViews();
    }

    @Override
    public void initListeners(Context context) {
        // Reads the gap between tags and the inner tag padding. initViews applies the paddings, so
        // this must run before it.
        tagSpacing = (int) getResources().getDimension(R.dimen.padding_14_size);
        paddingVertical = (int) getResources().getDimension(R.dimen.padding_7_dp);
        paddingHorizontal = (int) getResources().getDimension(R.dimen.padding_15_size);
    }

    @Override
    public void initRects(Context context) {
        // If there are no views yet (null titles), no rects are made; onMeasure and onLayout also
        // skip their work when tagViews is null.
        if (tagViews != null) {
            tagRects = new Rect[tagViews.length];
            for (int i = 0; i < tagRects.length; i++) {
                tagRects[i] = new Rect();
            }
        }
    }

    @Override
    public void initViews(Context context) {
        // Null titles leave tagViews null, so no tags are shown; an empty array gives zero tags.
        if (tagTitles != null) {
            tagViews = new TextView[tagTitles.length];
            tagWidths = new int[tagTitles.length];
            for (int i = 0; i < tagViews.length; i++) {
                tagViews[i] = new TextView(context);
                tagViews[i].setText(tagTitles[i]);
                tagViews[i].setTextColor(getResources().getColor(R.color.detail_info_tag_text_color));
                tagViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                tagViews[i].setBackgroundResource(R.drawable.detail_info_tag_bg);
                tagViews[i].setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
                tagViews[i].setGravity(Gravity.CENTER);
                addView(tagViews[i]);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (tagViews != null) {
            for (int i = 0; i < visibleTagCount; i++) {
                layoutView(tagViews[i], tagRects[i]);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        visibleTagCount = 0;
        // With no tag views, viewHeight keeps whatever value it had before.
        if (tagViews != null) {
            // only the tags that fit into one row are shown
            int totalWidth = 0;
            for (int i = 0; i < tagViews.length; i++) {
                measureUnspecified(tagViews[i]);
                // The row height comes from the first tag alone, measured before the fit check, so
                // it is set even when that tag does not fit.
                if (i == 0) {
                    tagHeight = tagViews[i].getMeasuredHeight();
                }
                tagWidths[i] = tagViews[i].getMeasuredWidth();
                totalWidth += tagWidths[i];
                // The spacing after each fitted tag is added before the next tag's width, so the
                // test is whether the next tag fits after a gap. With width 300, spacing 14 and
                // three 100 px tags: 100 fits, 214 fits and 328 breaks, which leaves 2 visible.
                if (totalWidth > screenWidth) {
                    break;
                } else {
                    visibleTagCount++;
                }
                totalWidth += tagSpacing;
            }
            viewHeight = tagHeight;
            int left = 0;
            // Tags are placed left to right, each one starting a spacing after the previous right
            // edge.
            for (int i = 0; i < visibleTagCount; i++) {
                if (i > 0) {
                    tagRects[i].left = left;
                } else {
                    tagRects[i].left = 0;
                }
                tagRects[i].right = tagRects[i].left + tagWidths[i];
                tagRects[i].top = 0;
                tagRects[i].bottom = tagHeight;
                left = tagRects[i].right + tagSpacing;
            }
        }
        setMeasuredDimension(screenWidth, viewHeight);
    }

    public void setTagTitles(String[] titles) {
        resetTags();
        tagTitles = titles;
        initListeners(getContext());
        initViews(getContext());
        initRects(getContext());
    }

    @Override
    public void initAttributes(Context context) {

    }
}
