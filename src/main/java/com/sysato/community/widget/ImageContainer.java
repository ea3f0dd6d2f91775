/*
 * Lays out up to three post images side by side as equal squares in one row, and collapses to zero
 * height when none is shown. setImages picks which of the three fixed ImageViews are visible and
 * loads their images. measureContent derives the square size and row height from the measured
 * width, and layoutContent turns that size into one rectangle per cell. onMeasure and onLayout
 * then apply those sizes and rectangles to the ImageViews.
 */
package com.sysato.community.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.book.fiction.R;
import com.sysato.community.models.Post;
import com.sysato.community.view.BaseLayout;

import app.image.ImageLoader;
import app.image.DefaultDisplayer;

import java.util.List;

public class ImageContainer extends BaseLayout {
    /**
     * Fixed slots are created once in the constructor, and imageViews[i] is placed in
     * cellRects[i].
     */
    private ImageView[] imageViews = new ImageView[3];
    private Rect[] cellRects = new Rect[3];
    private int cellSize;
    private int startOffset;
    private int contentHeight;

    public ImageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < 3; i++) {
            imageViews[i] = new ImageView(context);
            cellRects[i] = new Rect();
            addView(imageViews[i]);
        }
    }

    @Override
    public void setupViews() {

    }

    @Override
    public void layoutContent(boolean changed, int l, int t, int r, int b) {
        if(imageViews !=null){
            for(int i=0;i<imageViews.length;i++){
                // Cells sit side by side after startOffset, with a gap of paddingLittleLarge; e.g.
                // cellSize 313 and gap 20 put cell 1 at startOffset + 333 and cell 2 at
                // startOffset + 666.
                cellRects[i].left=startOffset+(paddingLittleLarge*i)+(cellSize*i);
                cellRects[i].right=cellRects[i].left+cellSize;
                cellRects[i].top=0;
                cellRects[i].bottom=cellRects[i].top+cellSize;
            }
        }

    }

    @Override
    public void measureContent() {
        startOffset = paddingXXLarge;
        // e.g. measuredWidth 1080, paddingMiddle 30 and paddingLittleLarge 20 give (1080 - 60 -
        // 80) / 3 = 313, with integer division dropping the remainder.
        cellSize = (measuredWidth - paddingMiddle * 2 - paddingLittleLarge * 4) / 3;

        int hiddenCount = 0;
        for (ImageView imageView : imageViews) {
            if (imageView.getVisibility() == View.GONE) {
                hiddenCount++;
            }
        }
        // The row takes height only when at least one slot is visible.
        if (hiddenCount == 3) {
            contentHeight = 0;
        } else {
            contentHeight = cellSize;
        }
    }

    public void setImages(List<Post.Images> images) {
        if (images == null || images.size() == 0) {
            for (ImageView e : imageViews) {
                e.setVisibility(View.GONE);
            }
            invalidateMeasure();
        } else {

            // Hiding every slot first clears slots left visible by an earlier, longer image list.
            for (int i = 0; i < 3; i++) {
                imageViews[i].setVisibility(View.GONE);
            }

            // A post has up to nine images; the row shows the first three.
            int imageCount = Math.min(images.size(), imageViews.length);
            for (int i = 0; i < imageCount; i++) {
                imageViews[i].setVisibility(View.VISIBLE);
                ImageLoader.displayWithHandler(images.get(i).imageUrl,
                        DefaultDisplayer.getInstance(), imageViews[i],
                        R.drawable.icon_post_default);
            }

        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(imageViews !=null){
            for(int i=0;i<imageViews.length;i++){
                imageViews[i].layout(cellRects[i].left,cellRects[i].top,cellRects[i].right,cellRects[i].bottom);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(imageViews!=null){
            for(ImageView e:imageViews){
                // Every slot, visible or not, is measured to an exact cellSize square.
                e.measure(MeasureSpec.makeMeasureSpec(cellSize,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(cellSize,MeasureSpec.EXACTLY));
            }
        }
        // Height comes from contentHeight, not from heightMeasureSpec.
        setMeasuredDimension(measuredWidth,contentHeight);
    }
}
