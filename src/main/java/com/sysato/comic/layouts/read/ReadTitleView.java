/*
 * Builds a reading-screen title bar with a back image on the left, an options image on the right,
 * and a title text centred on the top row with an episode text centred under it. onMeasure
 * measures each child once with no limits and caps the two texts so they clear the back image on
 * both sides. It then stores every child's box in a Rect and re-measures each child to exactly its
 * cached size; onLayout places the children at those Rects. The measure-and-position pass runs
 * only while screenWidth or viewHeight is zero, and setTitle and setEpisode hand off to
 * resetLayout after changing text.
 */
package com.sysato.comic.layouts.read;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

public class ReadTitleView extends BaseLayout
{
    public ImageView backView;
    public ImageView optionsView;
    public TextView titleView;
    public TextView episodeView;
    
    /**
     * Child boxes in this view's coordinates, filled in by the layout*Rect methods inside
     * onMeasure and read by onLayout; they stay null until initRects runs.
     */
    private Rect backRect;
    private Rect titleRect;
    private Rect episodeRect;
    private Rect optionsRect;
    
    /**
     * Sizes from unconstrained measurement; titleWidth and episodeWidth may then be cut down to
     * the space left between the back-image margins.
     */
    private int backWidth;
    private int backHeight;
    private int titleWidth;
    private int titleHeight;
    private int episodeWidth;
    private int episodeHeight;
    private int optionsWidth;
    private int optionsHeight;
    
    /**
     * Pixel insets from the left and right edges; backPaddingLeft also feeds the text width cap.
     */
    private int backPaddingLeft;
    private int optionsPaddingRight;
    
    public ReadTitleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.setBackgroundResource(R.drawable.title_bg);
    }

    /**
     * 功能：返回按钮的布局信息。
     * 描述：返回按钮的布局信息。
     */
    private void layoutBackRect()
    {
        backRect.left = this.backPaddingLeft;
        backRect.right = backRect.left + backWidth;
        // The 3 pixels that onMeasure adds to viewHeight are taken back out, so the image is
        // centred over the title and episode rows: viewHeight 100 and backHeight 40 give top
        // (100-3-40)>>1 = 28.
        backRect.top = (this.viewHeight - 3 - backHeight) >> 1;
        backRect.bottom = backRect.top + backHeight;
    }

    /**
     * 功能：返回按钮的布局信息。  
     * 描述：测量返回按钮的信息。  
     */
    private void measureBackView()
    {
        this.backView.measure
        (
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        
        this.backWidth = this.backView.getMeasuredWidth();
        this.backHeight = this.backView.getMeasuredHeight();
    }

    /**
     * 功能：剧集按钮的布局信息。 
     * 描述：剧集按钮的布局信息。 
     */
    private void layoutEpisodeRect()
    {
        // Centred across the full screen width and stacked directly under the title, so titleRect
        // must already be set.
        episodeRect.left = (screenWidth - this.episodeWidth) >> 1;
        episodeRect.right = episodeRect.left + this.episodeWidth;
        episodeRect.top = this.titleRect.bottom;
        episodeRect.bottom = episodeRect.top + this.episodeHeight;
    }

    /**
     * 功能：剧集按钮的布局信息。 
     * 描述：测量剧集按钮的信息。 
     */
    private void measureEpisodeView()
    {
        this.episodeView.measure
        (
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        
        this.episodeWidth = this.episodeView.getMeasuredWidth();
        
        // Reserves the back image and its padding on both sides: screenWidth 1080, backPaddingLeft
        // 30 and backWidth 90 give 1080 - 240 = 840, so a 900-pixel episode text is cut to 840.
        // This relies on measureBackView having run first.
        int width = screenWidth - ((this.backPaddingLeft + backWidth) << 1);
        
        if(this.episodeWidth > width)
        {
            this.episodeWidth = width;
        }
        
        this.episodeHeight = this.episodeView.getMeasuredHeight();
    }

    /**
     * 功能：排版附加按钮的位置及大小。
     * 描述：排版附加按钮的位置及大小。
     */
    private void layoutOptionsRect()
    {
        optionsRect.right = screenWidth - this.optionsPaddingRight;
        optionsRect.left = optionsRect.right - this.optionsWidth;
        // Unlike the back image, this is centred over the whole viewHeight, including the extra 3
        // pixels.
        optionsRect.top = (this.viewHeight - this.optionsHeight) >> 1;
        optionsRect.bottom = optionsRect.top + this.optionsHeight;
    }

    /**
     * 功能：测量附加按钮的位置及大小。
     * 描述：测量附加按钮的位置及大小。
     */
    private void measureOptionsView()
    {
        this.optionsView.measure
        (
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        
        this.optionsWidth = this.optionsView.getMeasuredWidth();
        this.optionsHeight = this.optionsView.getMeasuredHeight();
    }

    /**
     * 功能：计算标题布局的位置。 
     * 描述：计算标题布局的位置。  
     */
    private void layoutTitleRect()
    {
        // With the capped width of 840 on a 1080 screen, left is (1080-840)>>1 = 120, which equals
        // backPaddingLeft + backWidth, so the title ends where the back image's area ends.
        this.titleRect.left = (screenWidth - this.titleWidth) >> 1;
        this.titleRect.right = this.titleRect.left + this.titleWidth;
        this.titleRect.top = 0;
        this.titleRect.bottom = this.titleHeight;
    }

    /**
     * 功能：测量标题的大小值。
     * 描述：测量标题的大小值。
     */
    private void measureTitleView()
    {
        this.titleView.measure
        (
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        
        this.titleWidth = this.titleView.getMeasuredWidth();
        
        // Same cap as the episode text; the cap uses the back image's width for the right side
        // too, not optionsWidth.
        int width = screenWidth - ((this.backPaddingLeft + backWidth) << 1);
        
        if (this.titleWidth > width)
        {//如果包裹后的长度大于最大宽度
            this.titleWidth = width;
        }
        
        this.titleHeight = this.titleView.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // The passed bounds are ignored; each child goes to the Rect cached by the last full pass
        // in onMeasure.
        this.backView.layout
        (
            this.backRect.left, 
            this.backRect.top, 
            this.backRect.right, 
            this.backRect.bottom
        );
        
        this.titleView.layout
        (
            this.titleRect.left, 
            this.titleRect.top, 
            this.titleRect.right, 
            this.titleRect.bottom
        );
        
        this.episodeView.layout
        (
            this.episodeRect.left, 
            this.episodeRect.top, 
            this.episodeRect.right, 
            this.episodeRect.bottom
        );
        
        this.optionsView.layout
        (
            this.optionsRect.left, 
            this.optionsRect.top, 
            this.optionsRect.right, 
            this.optionsRect.bottom
        );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The full pass is skipped once both values are non-zero, so text changes are not
        // re-measured until one of them returns to zero.
        if(screenWidth == 0 || this.viewHeight == 0)
        {
            // Order matters: the back size feeds the text width caps, and viewHeight below needs
            // both text heights.
            this.measureBackView();
            this.measureTitleView();
            this.measureEpisodeView();
            this.measureOptionsView();
            
            // The bar is the title row plus the episode row plus 3 pixels; layoutBackRect
            // subtracts the same 3.
            this.viewHeight = this.titleHeight + this.episodeHeight + 3;
            
            // The title is positioned before the episode because episodeRect.top reads
            // titleRect.bottom.
            this.layoutBackRect();
            this.layoutTitleRect();
            this.layoutEpisodeRect();
            this.layoutOptionsRect();
        }
        
        // Each child is forced to exactly its cached size, so a capped text gets its cut-down
        // width rather than its natural one, and its measured size matches the Rect used in
        // onLayout.
        this.backView.measure
        (
            MeasureSpec.makeMeasureSpec(this.backWidth,MeasureSpec.EXACTLY), 
            MeasureSpec.makeMeasureSpec(this.backHeight,MeasureSpec.EXACTLY)
        );
        
        this.titleView.measure
        (
            MeasureSpec.makeMeasureSpec(this.titleWidth,MeasureSpec.EXACTLY), 
            MeasureSpec.makeMeasureSpec(this.titleHeight,MeasureSpec.EXACTLY)
        );
        
        this.episodeView.measure
        (
            MeasureSpec.makeMeasureSpec(this.episodeWidth,MeasureSpec.EXACTLY), 
            MeasureSpec.makeMeasureSpec(this.episodeHeight,MeasureSpec.EXACTLY)
        );
        
        this.optionsView.measure
        (
            MeasureSpec.makeMeasureSpec(this.optionsWidth,MeasureSpec.EXACTLY), 
            MeasureSpec.makeMeasureSpec(this.optionsHeight,MeasureSpec.EXACTLY)
        );
        
        // The incoming measure specs are ignored; the width is always the display width read in
        // initAttributes.
        this.setMeasuredDimension(screenWidth, this.viewHeight);
    }

    @Override
    public void initListeners(Context context)
    {
        Resources resources = context.getResources();
        // getDimension returns a float pixel value, and the cast drops its fractional part.
        this.backPaddingLeft = (int)resources.getDimension(R.dimen.back_padding_left);
        this.optionsPaddingRight = (int)resources.getDimension(R.dimen.read_options_padding_right);
    }

    @Override
    public void initRects(Context context)
    {
        // These must exist before the first onMeasure, because the layout*Rect methods write into
        // them rather than create them.
        this.backRect = new Rect();
        this.titleRect = new Rect();
        this.episodeRect = new Rect();
        this.optionsRect = new Rect();
    }

    @Override
    public void initAttributes(Context context)
    {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        
        // Full display width in pixels, not the width the parent offers; every horizontal position
        // above is worked out from it.
        screenWidth = dm.widthPixels;
    }

    @Override
    public void initViews(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        
        inflater.inflate(R.layout.activity_read_title_view, this);
        
        this.backView = (ImageView)this.findViewById(R.id.read_back_view);
        this.optionsView = (ImageView)this.findViewById(R.id.read_options_view);
        this.titleView = (TextView)this.findViewById(R.id.read_text_title_view);
        this.episodeView = (TextView)this.findViewById(R.id.read_episode_view);
        
        // A TextView runs a marquee only while it is selected.
        this.titleView.setSelected(true);
    }
    
    /**
     * 功能：设置返回按钮的点击事件。
     * 描述：设置返回按钮的点击事件。 
     */
    public void setBackClickListener(View.OnClickListener l)
    {
        this.backView.setOnClickListener(l);
    }
    
    /**
     * 功能：设置打赏按钮的点击事件。
     * 描述：设置打赏按钮的点击事件。 
     */
    public void setRewardClickListener(View.OnClickListener l)
    {
        // The reward click goes on the options image.
        this.optionsView.setOnClickListener(l);
    }

    /**
     * 功能：设置标题。
     * 描述：设置标题。 
     */
    public final void setTitle(String title)
    {
        this.titleView.setText(title);
        // The new text is only measured if the base class's resetLayout leads onMeasure back into
        // its full pass.
        this.resetLayout();
    }
    
    /**
     * 功能：设置剧集信息。
     * 描述：设置剧集信息。 
     */
    public final void setEpisode(String episode)
    {
        this.episodeView.setText(episode);
        this.resetLayout();
    }
}
