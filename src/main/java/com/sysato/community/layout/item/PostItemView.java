/*
 * Shows one community post as a list item: an avatar, a nickname with level, vip and star badges,
 * a date, like and comment counts, a title, an optional intro, an optional seal image, an image
 * grid, a row of clickable tags and a divider. Layout is done by hand in two passes that share
 * state through fields. measureContent stores each child's size, and layoutContent turns those
 * sizes into Rects. onMeasure then forces each child to its stored size, and onLayout places each
 * child in its Rect. bindPost fills the views and requests a new measure, and the seal's image
 * callback requests another once its bitmap arrives.
 */
package com.sysato.community.layout.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.image.ImageLoader;
import app.melsano.MelsaNo;

import com.book.fiction.R;
import com.sysato.community.models.Post;
import com.sysato.community.view.BaseLayout;
import com.sysato.community.widget.ImageContainer;
import com.zhy.view.flowlayout.FlowLayout2;
import com.zhy.view.flowlayout.TagFlowLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Children are not placed by a layout XML; every position is computed from the measured sizes
 * below, so adding a child needs a view field, a size pair, a Rect, and entries in all four
 * passes.
 */
public class PostItemView extends BaseLayout {

    public TextView dateView;
    public TextView commentView;
    public TextView likeView;

    public CircleImageView avatar;
    public TextView nicknameView;
    public TextView levelView;
    public ImageView vipIcon;
    public ImageView starIcon;
    public TextView titleView;
    public TextView contentView;

    public ImageView sealIcon;

    public ImageContainer imageContainer;

    public TagFlowLayout tagFlow;

    public ImageView dividerView;

    public PostItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.community_layout_post_item, this);
        avatar = (CircleImageView) findView(R.id.header);
        nicknameView = (TextView) findView(R.id.nickname);

        vipIcon = (ImageView) findView(R.id.vip);
        levelView = (TextView) findView(R.id.level);
        starIcon = (ImageView) findView(R.id.star);
        dateView = (TextView) findView(R.id.date);
        likeView = (TextView) findView(R.id.like);
        commentView = (TextView) findView(R.id.comment);
        titleView = (TextView) findView(com.book.fiction.R.id.title);
        contentView = (TextView) findView(com.book.fiction.R.id.content);

        sealIcon = (ImageView) findView(R.id.seal);
        imageContainer = (ImageContainer) findView(R.id.images);

        tagFlow = (TagFlowLayout) findView(R.id.flow);

        dividerView = (ImageView) findView(R.id.divider);

        // The theme's borderless selectable background becomes the foreground so the whole item
        // shows touch feedback; setClickable lets the item take presses so that feedback appears.
        // The TypedArray is recycled as soon as its one drawable is read.
        TypedArray ta = context.obtainStyledAttributes(new int[]{com.book.fiction.R.attr
                .selectableItemBackgroundBorderless});
        Drawable foreground = ta.getDrawable(0);
        ta.recycle();

        setForeground(foreground);
        setClickable(true);
    }

    /**
     * Set to paddingXXLarge at the start of measureContent, so it stays zero until the first
     * measure.
     */
    private int margin;

    /**
     * Filled in place by layoutContent and read by onLayout; they hold coordinates relative to
     * this view.
     */
    private Rect headerRect;
    private Rect nicknameRect;
    private Rect vipRect;
    private Rect levelRect;
    private Rect starRect;
    private Rect dateRect;
    private Rect likeRect;
    private Rect commentRect;

    private Rect titleRect;
    private Rect contentRect;
    private Rect sealRect;

    private Rect imagesRect;

    private Rect flowRect;

    private Rect dividerRect;

    /**
     * Allocates every Rect once so layoutContent can reuse them on each pass; they are null until
     * this runs.
     */
    @Override
    public void setupViews() {
        headerRect = new Rect();
        nicknameRect = new Rect();
        levelRect = new Rect();
        starRect = new Rect();
        vipRect = new Rect();
        dateRect = new Rect();
        likeRect = new Rect();
        commentRect = new Rect();

        titleRect = new Rect();
        contentRect = new Rect();
        sealRect = new Rect();

        imagesRect = new Rect();

        flowRect = new Rect();

        dividerRect = new Rect();
    }

    /**
     * The left column runs top to bottom as header, title, content, images, tags, divider, each
     * starting below the previous one plus a padding. The badges chain rightward from the
     * nickname, and the counters are anchored to the right edge.
     */
    @Override
    public void layoutContent(boolean changed, int l, int t, int r, int b) {
        headerRect.top = margin;
        headerRect.bottom = headerRect.top + headerHeight;
        headerRect.left = margin;
        headerRect.right = headerRect.left + headerWidth;

        nicknameRect.left = headerRect.right + paddingMiddle;
        nicknameRect.right = nicknameRect.left + nicknameWidth;
        // Nickname and date form one block centred on the header; with header 120, nickname 45 and
        // date 35, the block starts at margin + 20.
        nicknameRect.top = margin + (headerHeight - nicknameHeight - dateHeight)/2;
        nicknameRect.bottom = nicknameRect.top + nicknameHeight;

        levelRect.left = nicknameRect.right + paddingVerySmall;
        levelRect.right = levelRect.left + levelWidth;
        // Level and vip are centred on the nickname's line; star copies the level top, and since
        // its height equals the level height it is centred too.
        levelRect.top = nicknameRect.centerY() - levelHeight/2;
        levelRect.bottom = levelRect.top + levelHeight;

        // The paddingSmall gap is kept even when vip is hidden and its width is 0, so the star
        // then sits two paddingSmall after the level, which the nickname formula accounts for.
        vipRect.left = levelRect.right + paddingSmall;
        vipRect.right = vipRect.left + vipWidth;
        vipRect.top = nicknameRect.centerY() - vipHeight/2;
        vipRect.bottom = vipRect.top + vipHeight;

        starRect.left = vipRect.right + paddingSmall;
        starRect.right = starRect.left + starWidth;
        starRect.top = levelRect.top;
        starRect.bottom = starRect.top + starHeight;

        dateRect.left = nicknameRect.left;
        dateRect.right = dateRect.left + dateWidth;
        dateRect.top = nicknameRect.bottom;
        dateRect.bottom = dateRect.top + dateHeight;

        // Comment hugs the right margin, with its bottom one margin above the date's bottom; like
        // sits one margin to its left on the same baseline.
        commentRect.right = measuredWidth - margin;
        commentRect.left = commentRect.right - commentWidth;
        commentRect.bottom = dateRect.bottom - margin;
        commentRect.top = commentRect.bottom - commentHeight;

        likeRect.right = commentRect.left - margin;
        likeRect.left = likeRect.right - likeWidth;
        likeRect.bottom = commentRect.bottom;
        likeRect.top = likeRect.bottom - likeHeight;

        titleRect.left = margin;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.top = headerRect.bottom + paddingMiddle;
        titleRect.bottom = titleRect.top + titleHeight;

        // Placed even when the intro is hidden; contentHeight is then 0, so images still start one
        // paddingMiddle below this empty rect.
        contentRect.left = margin;
        contentRect.right = contentRect.left + contentWidth;
        contentRect.top = titleRect.bottom + paddingMiddle;
        contentRect.bottom = contentRect.top + contentHeight;

        // The seal is inset paddingXXXLarge from the right edge and starts at the counters' top;
        // its height comes from measureContent.
        sealRect.right = measuredWidth - paddingXXXLarge;
        sealRect.left = sealRect.right - sealWidth;
        sealRect.top = commentRect.top;
        sealRect.bottom = sealRect.top + sealHeight;

        imagesRect.top = contentRect.bottom + paddingMiddle;
        imagesRect.bottom = imagesRect.top + imagesHeight;
        // Images and divider span the full width from x = 0, not inset by the margin.
        imagesRect.left = 0;
        imagesRect.right = imagesRect.left + imagesWidth;

        flowRect.left = headerRect.left;
        flowRect.right = flowRect.left + flowWidth;
        flowRect.top = imagesRect.bottom + paddingSmall;
        flowRect.bottom = flowRect.top + flowHeight;

        dividerRect.left = 0;
        dividerRect.right = dividerRect.left + dividerWidth;
        dividerRect.top = flowRect.bottom + paddingMiddle;
        dividerRect.bottom = dividerRect.top + dividerHeight;
    }

    private int headerWidth;
    private int headerHeight;

    private int nicknameWidth;
    private int nicknameHeight;

    private int vipWidth;
    private int vipHeight;

    private int levelWidth;
    private int levelHeight;

    private int starWidth;
    private int starHeight;

    private int dateWidth;
    private int dateHeight;

    private int likeWidth;
    private int likeHeight;

    private int commentWidth;
    private int commentHeight;

    private int titleWidth;
    private int titleHeight;

    private int contentWidth;
    private int contentHeight;

    private int sealWidth;
    private int sealHeight;

    private int imagesWidth;
    private int imagesHeight;

    private int flowWidth;
    private int flowHeight;

    public int dividerWidth;
    public int dividerHeight;

    private int totalHeight;

    @Override
    public void measureContent() {

        margin = paddingXXLarge;

        measureUnspecified(dateView);
        dateWidth = dateView.getMeasuredWidth();
        dateHeight = dateView.getMeasuredHeight();

        measureUnspecified(levelView);
        levelWidth = levelView.getMeasuredWidth();
        levelHeight = levelView.getMeasuredHeight();

        // The star is a square as tall as the level text; when hidden only its width is zeroed, so
        // the nickname formula skips it.
        starWidth = starHeight = levelHeight;
        if (starIcon.getVisibility() != View.VISIBLE) {
            starWidth = 0;
        }

        measureUnspecified(vipIcon);
        vipWidth = vipIcon.getMeasuredWidth();
        vipHeight = vipIcon.getMeasuredHeight();
        // As with the star, a hidden vip keeps its height but reserves no width.
        if (vipIcon.getVisibility() != View.VISIBLE) {
            vipWidth = 0;
        }

        measureUnspecified(likeView);
        likeWidth = likeView.getMeasuredWidth();
        likeHeight = likeView.getMeasuredHeight();

        measureUnspecified(commentView);
        commentWidth = commentView.getMeasuredWidth();
        commentHeight = commentView.getMeasuredHeight();

        headerWidth = headerHeight = getResources().getDimensionPixelSize(R.dimen.community_home_header_size);

        // Room left for the nickname beside the header, badges, counters and margins
        nicknameWidth = measuredWidth - headerWidth - levelWidth - vipWidth - (vipWidth == 0 ? 0 : paddingSmall * 2) - likeWidth - starWidth - (starWidth == 0 ? 0 : vipWidth == 0 ? paddingSmall * 2 : paddingSmall) - commentWidth - margin * 3 - paddingMiddle - paddingSmall;
        // With width 1080, header 120, level 60, like 80, comment 80, margin 48, paddingMiddle 24,
        // paddingSmall 8 and no vip or star, the cap is 564; AT_MOST lets short names keep their
        // natural width.
        nicknameView.measure(MeasureSpec.makeMeasureSpec(nicknameWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        nicknameWidth = nicknameView.getMeasuredWidth();
        nicknameHeight = nicknameView.getMeasuredHeight();

        titleWidth = measuredWidth - margin * 2;
        titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(-1, MeasureSpec.UNSPECIFIED));
        titleHeight = titleView.getMeasuredHeight();

        contentWidth = titleWidth;
        contentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(-1, MeasureSpec.UNSPECIFIED));
        contentHeight = contentView.getMeasuredHeight();

        if (sealIcon.getVisibility() == View.VISIBLE) {
            Drawable drawable = sealIcon.getDrawable();
            if (drawable != null) {
                // The seal keeps the drawable's aspect ratio
                sealHeight = headerHeight + titleHeight - nicknameHeight + margin;
                // A 200x100 drawable with height 183 gives width 366. The check above depends on
                // the drawable being present, so the seal's size comes from whatever drawable the
                // ImageView holds when measureContent runs.
                sealWidth = sealHeight * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
            } else {
                sealWidth = sealHeight = 0;
            }
        } else {
            sealWidth = sealHeight = 0;
        }

        imagesWidth = measuredWidth;
        imageContainer.measure(MeasureSpec.makeMeasureSpec(imagesWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(-1, MeasureSpec.UNSPECIFIED));
        imagesHeight = imageContainer.getMeasuredHeight();

        // AT_MOST lets the tag row keep its natural width, never wider than the inner width.
        tagFlow.measure(MeasureSpec.makeMeasureSpec(measuredWidth - margin * 2, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(-1, MeasureSpec.UNSPECIFIED));
        flowWidth = tagFlow.getMeasuredWidth();
        flowHeight = tagFlow.getMeasuredHeight();

        dividerWidth = measuredWidth;
        dividerView.measure(MeasureSpec.makeMeasureSpec(dividerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(-1, MeasureSpec.UNSPECIFIED));
        dividerHeight = dividerView.getMeasuredHeight();

        // The content view is still measured while GONE, so its height is zeroed afterwards for
        // totalHeight and for contentRect.
        if (contentView.getVisibility() == View.GONE) {
            contentHeight = 0;
        }

        // Matches the vertical chain in layoutContent: top margin, four paddingMiddle gaps and one
        // paddingSmall, with no space below the divider.
        totalHeight = margin + headerHeight + paddingMiddle + titleHeight + contentHeight + paddingMiddle + paddingMiddle + imagesHeight + flowHeight + paddingMiddle + paddingSmall + dividerHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        layoutChild(avatar, headerRect);
        layoutChild(nicknameView, nicknameRect);
        layoutChild(vipIcon, vipRect);
        layoutChild(levelView, levelRect);
        layoutChild(starIcon, starRect);
        layoutChild(dateView, dateRect);
        layoutChild(likeView, likeRect);
        layoutChild(commentView, commentRect);

        layoutChild(titleView, titleRect);
        layoutChild(contentView, contentRect);
        layoutChild(sealIcon, sealRect);

        layoutChild(imageContainer, imagesRect);

        layoutChild(tagFlow, flowRect);

        layoutChild(dividerView, dividerRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureExactly(avatar, headerWidth, headerHeight);
        measureExactly(nicknameView, nicknameWidth, nicknameHeight);
        measureExactly(levelView, levelWidth, levelHeight);
        measureExactly(starIcon, starWidth, starHeight);
        measureExactly(vipIcon, vipWidth, vipHeight);
        measureExactly(dateView, dateWidth, dateHeight);
        measureExactly(likeView, likeWidth, likeHeight);
        measureExactly(commentView, commentWidth, commentHeight);

        measureExactly(titleView, titleWidth, titleHeight);
        measureExactly(contentView, contentWidth, contentHeight);
        measureExactly(sealIcon, sealWidth, sealHeight);

        measureExactly(imageContainer, imagesWidth, imagesHeight);

        measureExactly(tagFlow, flowWidth, flowHeight);

        measureExactly(dividerView, dividerWidth, dividerHeight);

        setMeasuredDimension(measuredWidth, totalHeight);
    }

    /**
     * The placeholder is ignored, so the seal shows nothing new until the bitmap arrives. FIT_XY
     * stretches the bitmap into a rect already sized to its aspect ratio.
     */
    private ImageLoader.DisplayHandler sealCallback = new ImageLoader.DisplayHandler() {
        @Override public void showPlaceholder(Object target, int resid) {

        }

        @Override public void showBitmap(Object target, Bitmap bitmap) {
            if (bitmap != null && target != null && target instanceof ImageView) {
                ImageView iv = (ImageView) target;
                iv.setImageBitmap(bitmap);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);

                // The seal's size depends on its drawable, so measure again
                invalidateMeasure();
            }
        }
    };

    /**
     * A resid of 0 means no placeholder; CENTER_CROP fills the circular avatar without distortion.
     */
    private ImageLoader.DisplayHandler avatarCallback = new ImageLoader.DisplayHandler() {
        @Override public void showPlaceholder(Object target, int resid) {
            if (resid > 0 && target != null && target instanceof ImageView) {
                ImageView iv = (ImageView) target;
                iv.setImageResource(resid);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

        @Override public void showBitmap(Object target, Bitmap bitmap) {
            if (bitmap != null && target != null && target instanceof ImageView) {
                ImageView iv = (ImageView) target;
                iv.setImageBitmap(bitmap);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
    };

    /**
     * Visibility changes come before invalidateMeasure because measureContent reads the star, vip,
     * seal and content visibilities to size and place them.
     */
    public void bindPost(Post post) {
        ImageLoader.displayWithHandler(post.icon, avatarCallback, avatar, R.drawable.icon_post_default);
        nicknameView.setText(post.nickname);
        titleView.setText(post.title);
        levelView.setText(post.level);
        starIcon.setVisibility(post.redStar ? View.VISIBLE : View.GONE);
        // Counts are shown as plain decimal numbers with no abbreviation.
        commentView.setText(String.valueOf(post.commentCount));
        likeView.setText(String.valueOf(post.likeCount));

        if (TextUtils.isEmpty(post.intro)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(post.intro);
        }

        if (!TextUtils.isEmpty(post.attributeImage)) {
            sealIcon.setVisibility(View.VISIBLE);
            // No placeholder is passed, and sealCallback ignores placeholders in any case.
            ImageLoader.displayWithHandler(post.attributeImage, sealCallback, sealIcon, 0);
        } else {
            sealIcon.setVisibility(View.GONE);
        }

        dateView.setText(post.date);
        vipIcon.setVisibility(post.vip ? View.VISIBLE : View.GONE);

        // A fresh adapter is built on every bind, so tags from a previous post are replaced.
        tagFlow.setAdapter(new PostTagAdapter(post.specialList));

        imageContainer.setImages(post.imageList);

        invalidateMeasure();
    }

    /**
     * Each tag view carries its Specials as the view tag. One shared listener reads it back and
     * passes its clickUrl to MelsaNo.openString.
     */
    private class PostTagAdapter extends com.zhy.view.flowlayout.TagAdapter<Post.Specials> {

        private View.OnClickListener tagClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Post.Specials specials = (Post.Specials) v.getTag();
                MelsaNo.openString(context, specials.clickUrl);
            }
        };

        public PostTagAdapter(List<Post.Specials> datas) {
            super(datas);
        }

        @Override
        public View getView(FlowLayout2 parent, int position, Post.Specials specials) {
            // Inflated with attachToRoot false so it gets the parent's layout params, and it is
            // returned for the flow layout to add.
            TextView tv = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.community_tag_home_item_layout_tv,
                            parent, false);
            tv.setText(specials.specialName);
            tv.setTag(specials);
            tv.setOnClickListener(tagClickListener);
            return tv;
        }
    }
}
