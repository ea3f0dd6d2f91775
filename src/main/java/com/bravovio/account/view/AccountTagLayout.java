/*
 * Builds one account row: a circular avatar on the left, a title to its right, a TagFlowLayout of
 * tags under the title and a divider across the bottom. computeSizes, called from the base class's
 * measure pass, sizes the avatar from the screen width, measures the title and tags, and fixes the
 * row height as a share of the screen height. layoutChildren turns those sizes into rects, and
 * onLayout applies them after onMeasure has forced the same sizes on each child.
 */
package com.bravovio.account.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bravovio.account.AccountDimens;
import com.bravovio.account.AccountIds;
import com.bravovio.account.AccountLayouts;
import com.zhy.view.flowlayout.TagFlowLayout;

import de.hdodenhof.circleimageview.CircleImageView;

public class AccountTagLayout extends ScaledViewGroup {
    public CircleImageView avatar;
    public TextView title;
    private View divider;
    public TagFlowLayout tagFlow;

    private int imageWidth;
    private int imageHeight;
    private int titleWidth;
    private int titleHeight;
    private int tagFlowWidth;
    private int tagFlowHeight;
    private int fullWidth;
    private int separatorHeight;

    Rect imageRect;
    Rect titleRect;
    private Rect dividerRect;
    private Rect tagsRect;

    public AccountTagLayout(Context context) {
        this(context, null);
    }

    public AccountTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(AccountLayouts.layout_account_tag, this);

        avatar = (CircleImageView) findViewById(AccountIds.avatar_image);
        title = (TextView) findViewById(AccountIds.account_name_text);
        divider = findViewById(AccountIds.divider);
        tagFlow = (TagFlowLayout) findViewById(AccountIds.tag_flow_layout);
    }

    @Override
    public void initRects() {
        imageRect = new Rect();
        titleRect = new Rect();
        dividerRect = new Rect();
        tagsRect = new Rect();
    }

    @Override
    public void layoutChildren(boolean changed, int l, int t, int r, int b) {
        imageRect.left = spacingSmall;
        imageRect.right = imageRect.left + imageWidth;
        // Centers the avatar vertically: a 641 by 1135 screen gives an 85 pixel avatar in a 130
        // pixel row, so top is (130 - 85) / 2 = 22.
        imageRect.top = (measuredHeight - imageHeight) / 2;
        imageRect.bottom = imageRect.top + imageHeight;

        titleRect.left = imageRect.right + spacingSmall;
        titleRect.right = titleRect.left + titleWidth;
        // The title is not centered; it sits spacingMedium below the avatar's top, and the tags
        // hang spacingTiny below the title at the same left edge.
        titleRect.top = imageRect.top + spacingMedium;
        titleRect.bottom = titleRect.top + titleHeight;

        tagsRect.left = titleRect.left;
        tagsRect.right = tagsRect.left + tagFlowWidth;
        tagsRect.top = titleRect.bottom + spacingTiny;
        tagsRect.bottom = tagsRect.top + tagFlowHeight;

        dividerRect.bottom = measuredHeight;
        dividerRect.top = dividerRect.bottom - separatorHeight;
        dividerRect.left = 0;
        dividerRect.right = dividerRect.left + fullWidth;
    }

    @Override
    public void computeSizes() {
        imageWidth = screenWidth * 85 / 641;
        imageHeight = imageWidth;

        // Both specs are UNSPECIFIED, so titleWidth is the title's natural single-line width with
        // no cap.
        title.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleWidth = title.getMeasuredWidth();
        titleHeight = title.getMeasuredHeight();

        measureToZero(tagFlow);
        // This second measure is the one that counts: the tags wrap within the row width minus the
        // avatar and two spacingLarge. measuredWidth here is the width the base onMeasure took
        // from the spec, since this method never sets it.
        tagFlow.measure(MeasureSpec.makeMeasureSpec(measuredWidth - imageWidth - spacingLarge * 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        tagFlowWidth = tagFlow.getMeasuredWidth();
        tagFlowHeight = tagFlow.getMeasuredHeight();

        fullWidth = screenWidth;
        separatorHeight = getResources().getDimensionPixelOffset(AccountDimens.md_dialog_frame_margin);

        // This replaces the spec height the base stored, and the base compares the next spec
        // height against it, so a parent offering a different height makes computeSizes run again
        // on each pass.
        measuredHeight = screenHeight * 130 / 1135;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutView(avatar, imageRect);
        layoutView(title, titleRect);
        layoutView(divider, dividerRect);
        layoutView(tagFlow, tagsRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureExactly(avatar, imageWidth, imageHeight);
        measureExactly(title, titleWidth, titleHeight);
        measureExactly(divider, fullWidth, separatorHeight);
        measureExactly(tagFlow, tagFlowWidth, tagFlowHeight);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
