/*
 * Shows one page of clickable text tags in a grid of columns x rows (7 x 2 unless setGrid changes
 * it) with an indicator image under the selected tag. bindTags creates one TextView and one empty
 * Rect per tag, onMeasure fills the rects from the display width, and onLayout places each view at
 * its rect. A click goes through setTagSelected, which moves the indicator and reports the tag's
 * index across all pages to the listener. moveIndicator can also slide the indicator by a
 * fractional offset.
 */
package com.sysato.comic.layouts.category;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

import java.util.ArrayList;

public class CategoryTagPageView extends BaseLayout implements View.OnClickListener{

    private int columns = 7;
    private int rows = 2;
    /**
     * measuredHeight stays 0 until a measure pass with tags bound, so an unbound page reports zero
     * height.
     */
    private int tagHeight,indicatorHeight,indicatorWidth,tagWidth,displayWidth,measuredHeight,paddingTop,indicatorPaddingBottom;
    /**
     * Local index on this page; -1 means no tag is selected.
     */
    private int selectedIndex = -1;
    private ArrayList<Rect> tagRects ;
    private Rect indicatorRect;
    private ArrayList<TextView> tagViews;
    private ImageView indicatorView;
    private int pagePosition;
    private OnTagSelectedListener tagSelectedListener;

    public CategoryTagPageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initListeners(Context context) {
        paddingTop = (int)context.getResources().getDimension(R.dimen.padding_5_size);
        indicatorPaddingBottom = (int)context.getResources().getDimension(R.dimen.tag_item_indicator_padding_bottom);

    }

    @Override
    public void initRects(Context context) {
        indicatorRect = new Rect();
    }

    @Override
    public void initAttributes(Context context) {
        // The page width is the full display width, not the width spec given to onMeasure.
        displayWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        indicatorWidth = (int)context.getResources().getDimension(R.dimen.tag_item_indicator_width);
        indicatorHeight =(int)context.getResources().getDimension(R.dimen.tag_item_indicator_height);
        tagHeight = (int)getContext().getResources().getDimension(R.dimen.tag_page_item_height);
    }

    @Override
    public void initViews(Context context) {
        indicatorView = new ImageView(context);
        indicatorView.setImageResource(R.drawable.tag_page_view_indicator);
        indicatorView.setScaleType(ImageView.ScaleType.FIT_XY);
        indicatorView.setVisibility(INVISIBLE);
    }

    public int getSelectedPosition(){
        // Page 2 of a 7 x 2 grid with local index 3 gives 2*14+3 = 31.
        return pagePosition*columns*rows+selectedIndex;
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer index set in createTagView; views without a tag are ignored.
        Object tag = v.getTag();
        if(tag !=null){
            setTagSelected((Integer)tag);
        }
    }

    private TextView createTagView(String text,int index){
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        tv.setTextColor(getContext().getResources().getColor(R.color.black_text_color));
        tv.setTag(index);
        tv.setOnClickListener(this);
        // Relies on bindTags setting selectedIndex before the views are created.
        if(index == selectedIndex){
            tv.setSelected(true);
        }else{
            tv.setSelected(false);
        }
        addView(tv);
        return tv;
    }

    private boolean areTagsReady(){
        // Both lists are rebuilt together by bindTags, so before the first bind nothing is
        // measured or laid out.
        return tagViews != null && tagRects != null && tagViews.size() == tagRects.size();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(areTagsReady()){
            int min = Math.min(columns*rows,tagViews.size());
            for (int i = 0; i < min; i++) {
                TextView tv = tagViews.get(i);
                Rect rect = tagRects.get(i);
                layoutView(tv,rect);
            }
            layoutView(indicatorView,indicatorRect);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(areTagsReady()){
            // Integer division leaves the remainder unused: 1080 / 7 gives 154 px tags with 2 px
            // left over.
            tagWidth = displayWidth/columns;
            measuredHeight = tagHeight*rows+paddingTop;
            int min = getRealTagCount();
            for (int i = 0; i < min; i++) {
                TextView tv = tagViews.get(i);
                measureView(tv, tagWidth, tagHeight);
            }
            measureView(indicatorView,indicatorWidth,indicatorHeight);

            for (int i = 0; i < min; i++) {
                // Tags fill row by row: with 7 columns, index 9 is row 1, column 2; only row 0 is
                // shifted down by paddingTop.
                int row = i/columns;
                int column = i%columns;
                Rect rect = tagRects.get(i);
                rect.top = row*tagHeight + (row == 0?paddingTop:0);
                rect.left = column*tagWidth;
                rect.bottom = rect.top + tagHeight;
                rect.right = rect.left + tagWidth;
            }

            // The indicator is centred under the selected tag, indicatorPaddingBottom above its
            // bottom; with no selection it sits at the top-left.
            if(selectedIndex >=0 && selectedIndex <tagViews.size()){
                Rect smallRect = tagRects.get(selectedIndex);
                indicatorRect.bottom = smallRect.bottom - indicatorPaddingBottom;
                indicatorRect.top = indicatorRect.bottom - indicatorHeight;
                indicatorRect.left  = smallRect.left + (tagWidth -indicatorWidth)/2;
                indicatorRect.right = indicatorRect.left+indicatorWidth;
            }else{
                indicatorRect.top = 0;
                indicatorRect.bottom = indicatorRect.top+indicatorHeight;
                indicatorRect.left = 0;
                indicatorRect.right = indicatorRect.left+indicatorWidth;
            }
        }
        setMeasuredDimension(displayWidth,measuredHeight);
    }

    public void setGrid(int col,int row){
        // Takes effect on the next bindTags, which caps the tag count at columns * rows.
        columns = col;
        rows = row;
    }

    private int getRealTagCount(){
        return tagViews == null? 0:Math.min(columns*rows,tagViews.size());
    }

    public void moveIndicator(int selectedIndex,float positionOffset) {


        // Out-of-range indices, including calls before tags are bound, leave the indicator where
        // it is.
        if(selectedIndex<0||selectedIndex>=getRealTagCount()){
            return ;
        }
        // past the middle of the last column, the indicator snaps to the next tag
        if(selectedIndex  == columns-1){
            // At index 6 of 7 columns, offset 0.7 becomes index 7 with offset -0.3, so the
            // indicator is drawn left of the next tag.
            if(positionOffset>0.5f && selectedIndex+1<getRealTagCount()){
                selectedIndex++;
                positionOffset-=1f;
            }
        }
        Rect smallRect = tagRects.get(selectedIndex);
        // An all-zero rect has not been measured yet, so no position can be computed.
        if(smallRect.left == 0 && smallRect.right == 0){
            return;
        }
        int left = smallRect.left + (tagWidth -indicatorWidth)/2;
        int top = smallRect.bottom-indicatorHeight-indicatorPaddingBottom;

        // Slides by that fraction of a tag width, e.g. 0.5 with 154 px tags moves 77 px right.
        int tmpleft = left + (int)(tagWidth*positionOffset);
        indicatorView.setX(tmpleft);
        indicatorView.setY(top);
    }

    public void bindTags(String[] tags,int selectedPosition){
        // A null array keeps the current page unchanged.
        if(tags == null){
            return;
        }
        removeAllViews();
        tagViews = new ArrayList<>();
        tagRects = new ArrayList<>();
        selectedIndex = selectedPosition;
        int min = Math.min(columns*rows,tags.length);
        for (int i =0;i<min;i++){
            tagViews.add(createTagView(tags[i],i));
            tagRects.add(new Rect());
        }
        indicatorView.setVisibility(selectedPosition>=0?VISIBLE:INVISIBLE);
        // Added after the tags so it is drawn above them.
        addView(indicatorView);
    }

    public void setPagePosition(int position){
        pagePosition = position;
    }

    public void setTagSelected(int i ){
        // Re-selecting the current tag does nothing and does not notify the listener.
        if (i== selectedIndex){
            return;
        }
        if (selectedIndex>=0 && selectedIndex<getRealTagCount()){
            tagViews.get(selectedIndex).setSelected(false);
        }
        // Indices past the end clamp to the last tag, e.g. 9 with 5 tags becomes 4; with no tags
        // this yields -1 and hides the indicator.
        selectedIndex = i<getRealTagCount()?i:getRealTagCount()-1;
        if (selectedIndex>=0){
            tagViews.get(selectedIndex).setSelected(true);
            indicatorView.setVisibility(VISIBLE);
            moveIndicator(selectedIndex,0);
            if(tagSelectedListener != null){
                tagSelectedListener.onTagSelected(pagePosition*columns*rows+selectedIndex);
            }
        }else{
            indicatorView.setVisibility(INVISIBLE);
        }
    }

    public void setTagSelectedListener(OnTagSelectedListener tagSelectedListener) {
        this.tagSelectedListener = tagSelectedListener;
    }

    public void setTags(String[] tags) {
        // -1 leaves no tag selected and the indicator hidden.
        bindTags(tags,-1);
    }

    public interface OnTagSelectedListener{
        void onTagSelected(int index);
    }
}
