/*
 * Lays out up to three post images as equal squares in one row. setImages hides all three slots,
 * then shows and loads an image into the first slots, one per supplied image. computeSize derives
 * the square side and the container height, computeLayout fills one Rect per slot, and onMeasure
 * and onLayout size and place the ImageViews from those values. The container takes zero height
 * when every slot is hidden.
 */
package com.bravovio.community.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sysato.community.view.BaseLayoutView;
import com.bravovio.community.R;
import com.bravovio.community.models.Post;

import java.util.List;

/**
 * 帖子图片
 */
public class ImageContainer extends BaseLayoutView {

    /**
     * Side length in pixels of each square slot, set by computeSize.
     */
    private int itemSize;
    private int startX;
    private int measuredHeight;

    /**
     * Three fixed slots, created and added once in the constructor.
     */
    private ImageView[] imageViews = new ImageView[3];
    private Rect[] rects = new Rect[3];

    public ImageContainer(Context context) {
        this(context, null);
    }

    public ImageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        for (int i = 0; i < 3; i++) {
            imageViews[i] = new ImageView(context);
            rects[i] = new Rect();
            addView(imageViews[i]);
        }
    }

    public void setImages(List<Post.Images> images) {
        if (images == null || images.size() == 0) {
            for (ImageView iv : imageViews) {
                iv.setVisibility(GONE);
            }
            // With no images, every slot is hidden, so the refresh lets the container collapse to
            // zero height.
            refreshLayout();
        } else {
            for (int i = 0; i < 3; i++) {
                imageViews[i].setVisibility(GONE);
            }

            // Images past the third are ignored.
            int size = Math.min(images.size(), imageViews.length);
            for (int i = 0; i < size; i++) {
                imageViews[i].setVisibility(VISIBLE);
                com.bravovio.image.ImageLoader.loadImage(images.get(i).imageUrl, com.bravovio.image.ImageOptions.getDefault(), imageViews[i], R.drawable.icon_post_default);
            }
        }
    }

    @Override
    public void computeSize() {
        startX = contentLeft;
        // With viewWidth 1080, edgePadding 30 and itemSpacing 15: (1080 - 60 - 60) / 3 = 320 px
        // per square.
        itemSize = (viewWidth - edgePadding * 2 - itemSpacing * 4) / 3;

        int goneViewCount = 0;
        for (ImageView iv : imageViews)
            if (iv.getVisibility() == GONE)
                goneViewCount++;

        // Height is one row of squares whenever at least one slot is visible, and zero otherwise.
        if (goneViewCount == 3)
            measuredHeight = 0;
        else
            measuredHeight = itemSize;
    }

    @Override
    public void computeChildSize() {

    }

    @Override
    public void computeLayout(boolean firstLayout, int l, int t, int r, int b) {
        for (int i = 0; imageViews != null && i < imageViews.length; i++) {
            // Slots are placed left to right, one square plus one spacing apart; with startX 30,
            // itemSize 320 and spacing 15, slot 1 starts at 30 + 15 + 320 = 365.
            rects[i].left = startX + itemSpacing * i + itemSize * i;
            rects[i].right = rects[i].left + itemSize;
            rects[i].top = 0;
            rects[i].bottom = rects[i].top + itemSize;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        for (int i = 0; imageViews != null && i < imageViews.length; i++) {
            imageViews[i].layout(rects[i].left, rects[i].top, rects[i].right, rects[i].bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (imageViews != null) {
            for (ImageView v : imageViews)
                v.measure(MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY));
        }

        // Width comes from viewWidth and height from computeSize, ignoring the incoming measure
        // specs.
        setMeasuredDimension(viewWidth, measuredHeight);
    }
}
