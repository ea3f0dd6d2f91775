/*
 * Shows one system message row as two overlapping children. A front view takes its natural size,
 * and a back view of deleteWidth is pinned to the front's right edge at the same height. onMeasure
 * sizes both children and fills the two Rects only while screenWidth or viewHeight is 0. It then
 * reports the front's size as the row's size, and onLayout places the children at those Rects. The
 * getters hand both children to callers, and resetView clears the front's texts and tag.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

/**
 * 系统消息
 */
public class SystemMessageItemView extends BaseLayout {

    private SystemMessageItemFontView frontView;
    private SystemMessageItemBackView backView;
    private Rect frontRect;
    private Rect backRect;
    /**
     * 右侧删除按钮的宽度
     */
    private int deleteWidth;

    private int contentWidth;
    private int contentHeight;

    public SystemMessageItemView(Context context) {
        super(context);
    }

    /**
     * The back view covers the front's last deleteWidth pixels. For contentWidth 1080 and
     * deleteWidth 200, it spans 880 to 1080.
     */
    private void layoutBackRect() {
        backRect.top = 0;
        backRect.bottom = contentHeight;
        backRect.right = contentWidth;
        backRect.left = backRect.right - deleteWidth;
    }

    /**
     * Unspecified specs give the front's natural size, which becomes the size of the whole row.
     */
    private void measureFrontView() {
        frontView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        contentWidth = frontView.getMeasuredWidth();
        contentHeight = frontView.getMeasuredHeight();
    }

    private void layoutFrontRect() {
        frontRect.top = 0;
        frontRect.bottom = contentHeight;
        frontRect.left = 0;
        frontRect.right = contentWidth;
    }

    @Override
    public void initListeners(Context context) {

    }

    @Override
    public void initRects(Context context) {
        frontRect = new Rect();
        backRect = new Rect();
    }

    @Override
    public void initAttributes(Context context) {

        // getDimensionPixelOffset truncates the dimension to whole pixels.
        deleteWidth = getResources().getDimensionPixelOffset(R.dimen.ll_person_setting_system_message_delete_width);
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.activity_system_message_item_view, this);
        frontView = (SystemMessageItemFontView) findViewById(R.id.front);
        backView = (SystemMessageItemBackView) findViewById(R.id.back);
    }

    /**
     * Clears the texts a reused row showed before it is bound again.
     */
    public void resetView() {
        frontView.setTitle(null);
        frontView.setContent(null);
        frontView.setDate(null);
        frontView.setTag(null);
    }

    public SystemMessageItemBackView getBackView() {
        return backView;
    }

    public SystemMessageItemFontView getFrontView() {
        return frontView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        frontView.layout(frontRect.left, frontRect.top, frontRect.right, frontRect.bottom);
        backView.layout(backRect.left, backRect.top, backRect.right, backRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Once both fields are non-zero, later passes skip this block and keep the first measured
        // sizes and Rects.
        if (screenWidth == 0 || viewHeight == 0) {
            measureFrontView();
            frontView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
            backView.measure(MeasureSpec.makeMeasureSpec(deleteWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));

            layoutFrontRect();
            layoutBackRect();
        }
        // The parent's specs are ignored; the row always takes the front view's stored size.
        setMeasuredDimension(contentWidth, contentHeight);


    }
}
