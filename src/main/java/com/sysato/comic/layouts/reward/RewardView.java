/*
 * Lays out a reward header: a tip line on top, a row of four equal square images below it, and a
 * caption under each image. onMeasure works out every child's size and position once and stores
 * the positions in the Rect fields. onLayout then places each child at its stored Rect. The Rects
 * must already exist from initRects before the first measure. Callers attach a click handler to
 * each image and can read the top edge of the image row.
 */
package com.sysato.comic.layouts.reward;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.comic.R;
import com.sysato.comic.layouts.BaseLayoutView;

public class RewardView extends BaseLayoutView {
    private TextView tipsView;
    private ImageView lessImageView;
    private ImageView mediumImageView;
    private ImageView maxImageView;
    private ImageView selfImageView;
    private TextView lessTextView;
    private TextView mediumTextView;
    private TextView maxTextView;
    private TextView selfTextView;

    /**
     * Child positions in this view's coordinates, filled by onMeasure and applied unchanged in
     * onLayout.
     */
    private Rect tipsRect;
    private Rect lessImageRect;
    private Rect lessTextRect;
    private Rect mediumImageRect;
    private Rect mediumTextRect;
    private Rect maxImageRect;
    private Rect maxTextRect;
    private Rect selfImageRect;
    private Rect selfTextRect;

    /**
     * Horizontal margin used at both outer edges and between neighbouring images.
     */
    private int sidePadding;
    /**
     * Vertical spacing between rows; it is read from a resource in readDimens but replaced by a
     * value derived from the header height in onMeasure.
     */
    private int gap;
    private int tipsWidth;
    private int tipsHeight;
    private int imageWidth;
    private int imageHeight;
    private int textWidth;
    private int textHeight;

    public RewardView(Context context) {
        this(context, null);
    }

    public RewardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void readDimens(Context context) {
        gap = (int) context.getResources().getDimension(R.dimen.padding_large);
        sidePadding = (int) context.getResources().getDimension(R.dimen.reward_landscape_padding);
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.reward_head_view, this);
        tipsView = (TextView) findViewById(R.id.reward_tips_view);
        lessImageView = (ImageView) findViewById(R.id.reward_less_image_view);
        mediumImageView = (ImageView) findViewById(R.id.reward_medium_image_view);
        maxImageView = (ImageView) findViewById(R.id.reward_max_image_view);
        selfImageView = (ImageView) findViewById(R.id.reward_self_image_view);
        lessTextView = (TextView) findViewById(R.id.reward_less_text_view);
        mediumTextView = (TextView) findViewById(R.id.reward_medium_text_view);
        maxTextView = (TextView) findViewById(R.id.reward_max_text_view);
        selfTextView = (TextView) findViewById(R.id.reward_self_text_view);
    }

    @Override
    public void initDisplay(Context context) {

    }

    @Override
    public void initRects(Context context) {
        tipsRect = new Rect();
        lessImageRect = new Rect();
        mediumImageRect = new Rect();
        maxImageRect = new Rect();
        selfImageRect = new Rect();
        lessTextRect = new Rect();
        mediumTextRect = new Rect();
        maxTextRect = new Rect();
        selfTextRect = new Rect();
    }

    /**
     * Returns the top edge shared by all four images; it stays 0 until the first measure has
     * filled the rects.
     */
    public int getRewardImageViewTop() {
        return lessImageRect.top;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places children only from the rects computed in onMeasure; the l, t, r, b arguments are
        // not used.
        layoutView(tipsView, tipsRect);
        layoutView(lessImageView, lessImageRect);
        layoutView(mediumImageView, mediumImageRect);
        layoutView(maxImageView, maxImageRect);
        layoutView(selfImageView, selfImageRect);
        layoutView(lessTextView, lessTextRect);
        layoutView(mediumTextView, mediumTextRect);
        layoutView(maxTextView, maxTextRect);
        layoutView(selfTextView, selfTextRect);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes and rects are computed only while width or height is still 0, so later passes skip
        // this block and reuse the stored values even if the measure spec changes.
        if (height == 0 || width == 0) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            // Four images share the width left after five side paddings (both edges plus three
            // gaps); e.g. width 1080 and sidePadding 20 give (1080 - 100) >> 2 = 245, so the
            // images span 20-265, 285-530, 550-795 and 815-1060, leaving 20 at the right.
            imageWidth = (width - 5 * sidePadding) >> 2;
            imageHeight = imageWidth;
            textWidth = imageWidth;
            // The first caption's natural height is used as the height of all four captions.
            measureView(lessTextView);
            textHeight = lessTextView.getMeasuredHeight();
            measureView(tipsView);
            tipsWidth = tipsView.getMeasuredWidth();
            tipsHeight = tipsView.getMeasuredHeight();
            // Height comes from a fixed dimension, not from the height measure spec.
            height = (int) getResources().getDimension(R.dimen.reward_head_height);
            // Splits the leftover height into four equal gaps: above the tip, between tip and
            // images, between images and captions, and below the captions. For example, height
            // 500, tip 40, image 245 and text 35 give 180 >> 2 = 45, so the tip sits at 45-85, the
            // images at 130-375 and the captions at 420-455, with 45 left below.
            gap = (height - tipsHeight - imageHeight - textHeight) >> 2;
            // compute rects
            tipsRect.left = (width - tipsWidth) >> 1;
            tipsRect.right = width - sidePadding;
            tipsRect.top = gap;
            tipsRect.bottom = tipsRect.top + tipsHeight;

            lessImageRect.left = sidePadding;
            lessImageRect.right = lessImageRect.left + imageWidth;
            lessImageRect.top = tipsRect.bottom + gap;
            lessImageRect.bottom = lessImageRect.top + imageHeight;

            mediumImageRect.left = lessImageRect.right + sidePadding;
            mediumImageRect.right = mediumImageRect.left + imageWidth;
            mediumImageRect.top = lessImageRect.top;
            mediumImageRect.bottom = lessImageRect.bottom;

            maxImageRect.left = mediumImageRect.right + sidePadding;
            maxImageRect.right = maxImageRect.left + imageWidth;
            maxImageRect.top = lessImageRect.top;
            maxImageRect.bottom = lessImageRect.bottom;

            selfImageRect.left = maxImageRect.right + sidePadding;
            selfImageRect.right = selfImageRect.left + imageWidth;
            selfImageRect.top = lessImageRect.top;
            selfImageRect.bottom = lessImageRect.bottom;

            // Each caption takes its image's horizontal span and sits one gap below the image row.
            lessTextRect.left = lessImageRect.left;
            lessTextRect.right = lessImageRect.right;
            lessTextRect.top = lessImageRect.bottom + gap;
            lessTextRect.bottom = lessTextRect.top + textHeight;

            mediumTextRect.left = mediumImageRect.left;
            mediumTextRect.right = mediumImageRect.right;
            mediumTextRect.top = mediumImageRect.bottom + gap;
            mediumTextRect.bottom = mediumTextRect.top + textHeight;

            maxTextRect.left = maxImageRect.left;
            maxTextRect.right = maxImageRect.right;
            maxTextRect.top = maxImageRect.bottom + gap;
            maxTextRect.bottom = maxTextRect.top + textHeight;

            selfTextRect.left = selfImageRect.left;
            selfTextRect.right = selfImageRect.right;
            selfTextRect.top = selfImageRect.bottom + gap;
            selfTextRect.bottom = selfTextRect.top + textHeight;

        }
        // Children are remeasured on every pass with the stored sizes so each one matches its
        // rect.
        measureView(tipsView, tipsWidth, tipsHeight);
        measureView(lessImageView, imageWidth, imageHeight);
        measureView(mediumImageView, imageWidth, imageHeight);
        measureView(maxImageView, imageWidth, imageHeight);
        measureView(selfImageView, imageWidth, imageHeight);
        measureView(lessTextView, textWidth, textHeight);
        measureView(mediumTextView, textWidth, textHeight);
        measureView(maxTextView, textWidth, textHeight);
        measureView(selfTextView, textWidth, textHeight);
        setMeasuredDimension(width, height);
    }


    /**
     * Only the images receive these listeners; the captions and the tip get none.
     */
    public void setRewardLessClickListener(View.OnClickListener listener){
        lessImageView.setOnClickListener(listener);
    }

    public void setRewardMaxClickListener(View.OnClickListener listener){
        maxImageView.setOnClickListener(listener);
    }

    public void setRewardMediumClickListener(View.OnClickListener listener){
        mediumImageView.setOnClickListener(listener);
    }
    public void setSelfRewardViewClick(View.OnClickListener listener){
        selfImageView.setOnClickListener(listener);
    }
}
