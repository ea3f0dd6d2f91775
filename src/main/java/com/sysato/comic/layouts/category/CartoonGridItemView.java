/*
 * Lays out one comic cell: a cover image on top, then a title line and a status line, with a mark
 * image on the cover's bottom-left corner and a corner image on its top-left. onMeasure computes
 * the sizes once and caches them, storing each child's position in a Rect. onLayout only places
 * children at those stored Rects, so it depends on a prior measure pass. The setters fill the
 * children with text or images, and setChapterStatus builds the status text from a type, a
 * finished flag and a count.
 */
package com.sysato.comic.layouts.category;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;
import com.sysato.comic.view.SimpleDraweeViewWithShadow;

import app.image.ImageLoader;

import java.util.ArrayList;

public class CartoonGridItemView extends BaseLayout {


    /**
     * width equals the cell width after measuring, and coverHeight is derived from it.
     */
    private int width,coverHeight;
    /**
     * Child sizes filled in onMeasure; tagWidth and tagHeight come from dimension resources in
     * initListeners instead.
     */
    private int titleWidth,titleHeight,tagHeight, tagWidth,statusWidth,statusHeight,markWidth,markHeight,leftTopWidth,leftTopHeight ;
    /**
     * Each Rect holds one child's position in this view's coordinates, written in onMeasure and
     * read in onLayout.
     */
    private Rect coverRect;
    private Rect titleRect;
    private Rect statusRect;
    private Rect markRect;
    private Rect leftTopRect;
    /**
     * Paired by index with tagImageViews in onLayout, so both lists must keep the same size.
     */
    private ArrayList<Rect> tagRects;

    private SimpleDraweeViewWithShadow coverView;
    private ImageView markView;
    private TextView titleView;
    private TextView statusView;
    private ArrayList<ImageView> tagImageViews;
    private ImageView leftTopImgView;

    /**
     * padding insets the title and status lines on both sides; paddingTop is the tags' top inset
     * and also the gap between tags.
     */
    private int padding, paddingTop;

    public CartoonGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CartoonGridItemView(Context context){
        super(context);
    }

    @Override
    public void initAttributes(Context context) {

    }

    @Override
    public void initListeners(Context context) {
        // Dimensions are read here while initAttributes stays empty; the int cast drops fractional
        // pixels.
        padding = (int)getResources().getDimension(R.dimen.padding_5_size);
        paddingTop = (int)getResources().getDimension(R.dimen.padding_5_size);
        tagWidth = (int)getResources().getDimension(R.dimen.size_20);
        tagHeight = (int)getResources().getDimension(R.dimen.size_20);

    }

    @Override
    public void initRects(Context context) {
        coverRect = new Rect();
        titleRect = new Rect();
        statusRect = new Rect();
        markRect = new Rect();
        leftTopRect = new Rect();
        tagRects = new ArrayList<Rect>();

    }

    @Override
    public void initViews(Context context) {
        // Inflating with this as root adds the layout's children directly to this view, so the
        // lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.category_grid_item_layout,this);
        coverView = (SimpleDraweeViewWithShadow)findViewById(R.id.item_image);
        titleView = (TextView)findViewById(R.id.item_title);
        statusView = (TextView)findViewById(R.id.item_status);
        markView = (ImageView)findViewById(R.id.item_mark);
        leftTopImgView = (ImageView)findViewById(R.id.item_left_top_img);
        tagImageViews = new ArrayList<ImageView>();

        // View.setForeground is only available from API 23 (M), so older devices get a selector
        // background instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setForeground(getDefaultBackground(context));
        }else{
            setBackgroundResource(R.drawable.list_item_selector);
        }
    }

    public SimpleDraweeViewWithShadow getCoverView() {
        return coverView;
    }

    public TextView getStatusView() {
        return statusView;
    }

    public TextView getTitleView() {
        return titleView;
    }



    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutView(coverView,coverRect);
        layoutView(titleView,titleRect);
        layoutView(statusView,statusRect);
        layoutView(markView,markRect);
        layoutView(leftTopImgView,leftTopRect);
        if(tagImageViews !=null){
            for (int i = 0,size = tagImageViews.size();i<size;i++){
                ImageView tag = tagImageViews.get(i);
                layoutView(tag,tagRects.get(i));
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes and rectangles are computed only while screenWidth or viewHeight is still 0, or
        // when the corner image has asked for a new layout (its picture loaded). Other passes
        // reuse the cached values, even when the width spec changes.
        if(screenWidth==0||viewHeight ==0||leftTopImgView.isLayoutRequested()){
            // The spec's size becomes the cell width whatever its mode; the text lines lose
            // padding on each side, e.g. 300 px with padding 10 leaves 280.
            screenWidth = MeasureSpec.getSize(widthMeasureSpec);
            titleWidth = screenWidth - padding *2;
            statusWidth = screenWidth - padding *2;
            width = screenWidth;
            // cover keeps a fixed width / height aspect ratio
            coverHeight = (int)(screenWidth/0.7446154f);
            // The mark is a square a quarter of the cell width, e.g. 75 x 75 on a 300 px cell.
            markWidth = markHeight = screenWidth/4;

            // Text is measured at a fixed width with no height limit, so the measured height fits
            // the wrapped lines.
            titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
            titleHeight = titleView.getMeasuredHeight();

            statusView.measure(MeasureSpec.makeMeasureSpec(statusWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
            statusHeight = statusView.getMeasuredHeight();

            // The corner image keeps its natural size, which sets its rect further down.
            measureUnspecified(leftTopImgView);
            leftTopWidth = leftTopImgView.getMeasuredWidth();
            leftTopHeight = leftTopImgView.getMeasuredHeight();

            // Cover, title and status are stacked; storing this in viewHeight is what lets later
            // passes skip the whole block.
            viewHeight = coverHeight + titleHeight + statusHeight;
            measureView(coverView,width,coverHeight);
            measureView(titleView,titleWidth,titleHeight);
            measureView(statusView,statusWidth,statusHeight);
            measureView(markView,markWidth,markHeight);

            if(tagRects != null){
                // Tags go right to left from the right edge: with width 300, paddingTop 10 and
                // tagWidth 40, the first spans 250 to 290 and the next 200 to 240.
                int right = screenWidth - paddingTop;
                for(Rect r :tagRects){
                    r.top = paddingTop;
                    r.right = right;
                    r.bottom = r.top+tagHeight;
                    r.left = right-tagWidth;
                    right = r.left - r.top;
                }
            }

            if(tagImageViews != null){
                for(ImageView iv : tagImageViews){
                    measureView(iv,tagWidth,tagHeight);
                }
            }

            coverRect.top = 0;
            coverRect.left = 0;
            coverRect.right = width;
            coverRect.bottom = coverHeight;

            titleRect.top = coverRect.bottom;
            titleRect.left = padding;
            titleRect.right = titleRect.left+titleWidth;
            titleRect.bottom = titleRect.top + titleHeight;

            statusRect.top = titleRect.bottom;
            statusRect.left = padding;
            statusRect.right = statusRect.left+statusWidth;
            statusRect.bottom = statusRect.top + statusHeight;

            // The mark overlaps the cover, its bottom edge on the cover's bottom edge.
            markRect.left = coverRect.left;
            markRect.right = markRect.left+markWidth;
            markRect.bottom = coverRect.bottom;
            markRect.top = markRect.bottom - markHeight;

            leftTopRect.left = coverRect.left;
            leftTopRect.right = leftTopRect.left+leftTopWidth;
            leftTopRect.top = coverRect.top;
            leftTopRect.bottom = leftTopRect.top+leftTopHeight;
        }
        // Runs on every pass, so cached sizes are reported when the block above is skipped.
        setMeasuredDimension(screenWidth,viewHeight);
    }

    /**
     * Overwrites any text set through setStatus.
     */
    public void setChapterStatus(int type,int status, int episodesCount){
        statusView.setText(buildStatusText(type,status,episodesCount));
    }

    /**
     * type picks the unit word, and any value other than 1, 2 or 3 falls back to episode. status
     * == 0 selects the finished format, anything else the updating format. episodesCount and the
     * unit are passed as format arguments.
     */
    private String buildStatusText(int type,int status, int episodesCount){
        String unit;
        switch(type){
            case 1:unit =getResources().getString(R.string.words);break;
            case 2:unit =getResources().getString(R.string.episode);break;
            case 3:unit =getResources().getString(R.string.chapter);break;
            default:unit =getResources().getString(R.string.episode);break;
        }
        // Both format strings take the count as first argument and the unit as second.
        if(status == 0){
            return getContext().getResources().getString(R.string.cartoon_status_end,episodesCount,unit);
        }else{
            return getContext().getResources().getString(R.string.cartoon_status_update,episodesCount,unit);
        }
    }

    public void setCover(String cover) {
        coverView.setImageURI(cover);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setStatus(String status) {
        statusView.setText(status);
    }

    public void setMark(String mark) {
        // null or empty hides the mark; otherwise it is shown and loaded by URL.
        if (TextUtils.isEmpty(mark)) {
            markView.setVisibility(GONE);
        }else{
            markView.setVisibility(VISIBLE);
            ImageLoader.display(mark,markView,0);
        }
    }

    public void setLeftTopImg(String url){
        // null or empty hides the corner image; a load that requests layout lets onMeasure
        // re-measure it.
        if(TextUtils.isEmpty(url)){
            leftTopImgView.setVisibility(GONE);
        }else{
            leftTopImgView.setVisibility(VISIBLE);
            ImageLoader.display(url,leftTopImgView,0);
        }
    }
}
