/*
 * Lays out a row with a fixed-size cover at the top left, a title and subtitle stacked to its
 * right, and a like icon, like count, comment icon and comment count set along the cover's bottom
 * edge. onMeasure recomputes every child size and every Rect on each call, taking the width from
 * the parent's width spec. onLayout then places each child from its Rect through the base layout's
 * layoutView. The padding and cover size are dimension resources loaded in initListeners, and the
 * row height is the cover height plus one padding above and one below.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

import app.image.ImageLoader;

public class OtherMessageItemTrendView extends BaseLayout {

    private ImageView coverView;
    private TextView titleView;
    private TextView subTitleView;
    private ImageView likeLogoView;
    private TextView likeNumView;
    private ImageView commentLogoView;
    private TextView commentNumView;


    /**
     * Child boxes in this view's coordinates, rebuilt by layoutRects on every measure pass.
     */
    private Rect coverRect;
    private Rect titleRect;
    private Rect likeLogoRect;
    private Rect subTitleRect;
    private Rect likeNumRect;
    private Rect commentLogoRect;
    private Rect commentNumRect;

    private int coverWidth;
    private int coverHeight;
    private int titleWidth;
    private int titleHeight;
    private int subTitleWidth;
    private int subTitleHeight;
    private int padding;
    private int likeLogoWidth;
    private int likeLogoHeight;
    private int likeNumWidth;
    private int likeNumHeight;
    private int commentLogoWidth;
    private int commentLogoHeight;
    private int commentNumWidth;
    private int commentNumHeight;

    public OtherMessageItemTrendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.color.bg_color);
    }

    /**
     * Each box is placed from one set earlier in this method, so the statements must keep this
     * order: cover, then title from the cover, subtitle under the title, and each icon or count
     * from the item to its left.
     */
    private void layoutRects() {
        coverRect.top = padding;
        coverRect.left = padding;
        coverRect.right = coverRect.left + coverWidth;
        coverRect.bottom = coverRect.top + coverHeight;

        titleRect.top = padding;
        titleRect.left = coverRect.right + padding;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.bottom = titleRect.top + titleHeight;

        subTitleRect.top = titleRect.bottom;
        subTitleRect.left = titleRect.left;
        subTitleRect.right = subTitleRect.left + subTitleWidth;
        subTitleRect.bottom = subTitleRect.top + subTitleHeight;

        // like and comment rows sit on the cover's bottom edge
        likeLogoRect.bottom = coverRect.bottom;
        likeLogoRect.top = likeLogoRect.bottom - likeLogoHeight;
        likeLogoRect.left = titleRect.left;
        likeLogoRect.right = likeLogoRect.left + likeLogoWidth;

        // padding / 4 is integer division; with padding 16 the icon-to-count gap is 4 and the
        // count-to-comment-icon gap below is 32, while padding 10 gives a gap of 2.
        likeNumRect.left = likeLogoRect.right + padding / 4;
        likeNumRect.right = likeNumRect.left + likeNumWidth;
        likeNumRect.bottom = coverRect.bottom;
        likeNumRect.top = likeNumRect.bottom - likeNumHeight;

        commentLogoRect.left = likeNumRect.right + 2 * padding;
        commentLogoRect.right = commentLogoRect.left + commentLogoWidth;
        commentLogoRect.bottom = likeLogoRect.bottom;
        commentLogoRect.top = commentLogoRect.bottom - commentLogoHeight;

        commentNumRect.left = commentLogoRect.right + padding / 4;
        commentNumRect.right = commentNumRect.left + commentNumWidth;
        commentNumRect.bottom = commentLogoRect.bottom;
        commentNumRect.top = commentNumRect.bottom - commentNumHeight;
    }

    /**
     * Despite the name, this only loads the padding and the fixed cover size; the cover size never
     * depends on the screen width.
     */
    @Override
    public void initListeners(Context context) {
        final Resources resources = getResources();
        padding = (int) resources.getDimension(R.dimen.padding_large);
        coverWidth = (int) resources.getDimension(R.dimen.income_expenses_cartoon_item_width);
        coverHeight = (int) resources.getDimension(R.dimen.income_expenses_cartoon_item_height);
    }

    @Override
    public void initRects(Context context) {
        coverRect = new Rect();
        titleRect = new Rect();
        likeLogoRect = new Rect();
        subTitleRect = new Rect();
        likeNumRect = new Rect();
        commentLogoRect = new Rect();
        commentNumRect = new Rect();
    }

    @Override
    public void initAttributes(Context context) {
        // This display width is replaced in every onMeasure by the size from the parent's width
        // spec.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.other_message_item_trend_view, this);

        titleView = (TextView) findViewById(R.id.cartoon_title);
        subTitleView = (TextView) findViewById(R.id.cartoon_sub_title);
        coverView = (ImageView) findViewById(R.id.cartoon_logo);

        likeLogoView = (ImageView) findViewById(R.id.cartoon_like_logo);
        likeNumView = (TextView) findViewById(R.id.cartoon_like_num);

        commentLogoView = (ImageView) findViewById(R.id.cartoon_comment_logo);
        commentNumView = (TextView) findViewById(R.id.cartoon_comment_num);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutView(coverView, coverRect);
        layoutView(titleView, titleRect);
        layoutView(subTitleView, subTitleRect);
        layoutView(likeLogoView, likeLogoRect);
        layoutView(likeNumView, likeNumRect);
        layoutView(commentLogoView, commentLogoRect);
        layoutView(commentNumView, commentNumRect);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's offered width is taken as the row width whatever the spec's mode.
        screenWidth = MeasureSpec.getSize(widthMeasureSpec);

        measureView(coverView, coverWidth, coverHeight);

        // The title fills everything right of the cover less the outer padding and the
        // cover-to-title gap. Example: width 1080, cover 300 and padding 16 give 1080 - 300 - 32 =
        // 748.
        titleWidth = screenWidth - coverWidth - padding * 2;
        // Exact width with an unspecified height, so the measured height grows with the number of
        // wrapped lines.
        titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleHeight = titleView.getMeasuredHeight();

        subTitleWidth = titleWidth;
        subTitleView.measure(MeasureSpec.makeMeasureSpec(subTitleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        subTitleHeight = subTitleView.getMeasuredHeight();

        // Icons and counts keep their natural sizes; each measured width and height is read
        // straight after measureUnspecified runs.
        measureUnspecified(likeLogoView);
        likeLogoWidth = likeLogoView.getMeasuredWidth();
        likeLogoHeight = likeLogoView.getMeasuredHeight();

        measureUnspecified(likeNumView);
        likeNumWidth = likeNumView.getMeasuredWidth();
        likeNumHeight = likeNumView.getMeasuredHeight();

        measureUnspecified(commentLogoView);
        commentLogoWidth = commentLogoView.getMeasuredWidth();
        commentLogoHeight = commentLogoView.getMeasuredHeight();

        measureUnspecified(commentNumView);
        commentNumWidth = commentNumView.getMeasuredWidth();
        commentNumHeight = commentNumView.getMeasuredHeight();

        // Height depends only on the cover and padding. Example: cover 200 and padding 16 give
        // 232, whatever the title and subtitle text.
        viewHeight =  coverHeight + padding * 2;
        layoutRects();
        setMeasuredDimension(screenWidth, viewHeight);
    }

    public void setCommentNum(String num) {
        commentNumView.setText(num);
    }

    public void setImage(String url) {
        // Passes 0 where the other rows pass a default drawable resource.
        ImageLoader.display(url, coverView, 0);
    }

    public void setLikeNum(String num) {
        likeNumView.setText(num);
    }

    public void setSubTitle(String content) {
        subTitleView.setText(content);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }


}
