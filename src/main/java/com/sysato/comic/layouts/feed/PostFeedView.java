/*
 * Lays out one feed row for a post: a round avatar with an optional VIP badge, a name line with a
 * relative time at the right, optional body text, and a card holding a cover image beside a title,
 * a second text line and like and comment counts. bindWithListener copies a TidingItem into the
 * child views and then requests a full layout. measureChildren works out every child size from the
 * row width and dimension resources, and layoutChildren turns those sizes into rectangles.
 * onMeasure and onLayout then apply them, so the size fields must be set before onMeasure, and the
 * rectangles made by initRects must exist before onLayout.
 */
package com.sysato.comic.layouts.feed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.image.ImageLoader;
import app.image.DefaultDisplayer;

import com.book.fiction.R;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.trend.TidingItem;

import de.hdodenhof.circleimageview.CircleImageView;

public class PostFeedView extends ForegroundLayout {
    /**
     * Child views, each looked up once in the constructor from the inflated layout.
     */
    public CircleImageView avatar;
    public TextView nickname;
    public TextView time;
    public ImageView image;
    public ImageView itemBg;
    public TextView title;
    public TextView line1;
    public TextView like;
    public TextView comment;
    public ImageView vipTag;
    public TextView content;

    /**
     * Outer spacing of the row, taken from paddingXXLarge; it also separates like from comment and
     * lifts like above the image bottom.
     */
    private int margin;
    /**
     * Horizontal space between avatar and name, read from the padding_large dimension.
     */
    private int gap;

    /**
     * Child sizes in pixels, written by measureChildren and read by layoutChildren and onMeasure;
     * totalHeight becomes the row's measured height.
     */
    private int avatarWidth;
    private int avatarHeight;
    private int nameWidth;
    private int nameHeight;
    private int timeWidth;
    private int timeHeight;
    private int itemBgWidth;
    private int itemBgHeight;
    private int imageWidth;
    private int imageHeight;
    private int titleWidth;
    private int titleHeight;
    private int line1Width;
    private int line1Height;
    private int likeWidth;
    private int likeHeight;
    private int commentWidth;
    private int commentHeight;
    private int vipWidth;
    private int vipHeight;
    private int totalHeight;

    private int contentWidth;
    private int contentHeight;
    private Rect contentRect;

    /**
     * Child bounds in this view's coordinates, created once by initRects and overwritten on every
     * layoutChildren call, so onLayout allocates nothing.
     */
    private Rect avatarRect;
    private Rect nameRect;
    private Rect timeRect;
    private Rect itemBgRect;
    private Rect imageRect;
    private Rect titleRect;
    private Rect line1Rect;
    private Rect likeRect;
    private Rect commentRect;
    private Rect vipRect;

    public PostFeedView(Context context) {
        super(context);

        // Inflates the children straight into this view, which is why the findViewById calls below
        // find them.
        LayoutInflater.from(context).inflate(R.layout.user_feed_post, this);

        avatar = (CircleImageView) findViewById(R.id.head);
        nickname = (TextView) findViewById(R.id.name);
        time = (TextView) findViewById(com.book.fiction.R.id.time);
        image = (ImageView) findViewById(R.id.img);
        itemBg = (ImageView) findViewById(R.id.item_bg);
        title = (TextView) findViewById(com.book.fiction.R.id.title);
        line1 = (TextView) findViewById(com.book.fiction.R.id.line1);
        like = (TextView) findViewById(R.id.like);
        comment = (TextView) findViewById(R.id.comment);
        vipTag = (ImageView) findViewById(R.id.viptag);
        content = (TextView) findViewById(com.book.fiction.R.id.content);
        // Reads the theme's borderless selectable background to use as the foreground; the
        // TypedArray is recycled as soon as the drawable is taken.
        TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{com.book.fiction.R.attr.selectableItemBackgroundBorderless});
        Drawable drawable = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        setForeground(drawable);
        // A clickable view receives pressed state, which the foreground drawable needs to show
        // feedback.
        setClickable(true);
    }

    @Override
    public void initRects() {
        // onLayout reads all eleven rectangles, so it fails with a null reference if these have
        // not been created.
        avatarRect = new Rect();
        nameRect = new Rect();
        timeRect = new Rect();
        itemBgRect = new Rect();
        imageRect = new Rect();
        titleRect = new Rect();
        line1Rect = new Rect();
        likeRect = new Rect();
        commentRect = new Rect();
        vipRect = new Rect();
        contentRect = new Rect();

    }

    @Override
    public void layoutChildren(boolean changed, int left, int top, int right, int bottom) {
        // Avatar sits in the top-left corner, inset by margin on both axes.
        avatarRect.left = margin;
        avatarRect.top = margin;
        avatarRect.bottom = margin + avatarHeight;
        avatarRect.right = margin + avatarWidth;

        // Name starts gap pixels right of the avatar and shares its top edge.
        nameRect.left = avatarRect.right + gap;
        nameRect.top = margin;
        nameRect.bottom = margin + nameHeight;
        nameRect.right = nameRect.left + nameWidth;

        // Body text starts paddingMedium under the name at the name's left edge. When content is
        // gone, contentHeight is 0, top equals bottom, and the card below lands 2 * paddingMedium
        // under the name.
        contentRect.left = nameRect.left;
        contentRect.top = nameRect.bottom + paddingMedium;
        contentRect.right = contentRect.left + contentWidth;
        contentRect.bottom = contentRect.top + contentHeight;

        // Time is right-aligned and centred on the name line: with nameHeight 60 and timeHeight 40
        // its top is margin + 10. A taller time gives a negative offset and rises above the name.
        timeRect.right = measuredWidth - margin;
        timeRect.top = nameRect.top + (nameHeight - timeHeight) / 2;
        timeRect.bottom = timeRect.top + timeHeight;
        timeRect.left = timeRect.right - timeWidth;

        // Card starts under the body text, with the same left edge and the width from
        // measureChildren.
        itemBgRect.left = contentRect.left;
        itemBgRect.right = contentRect.left + itemBgWidth;
        itemBgRect.top = contentRect.bottom + paddingMedium;
        itemBgRect.bottom = itemBgRect.top + itemBgHeight;

        // Cover image is inset paddingMedium from the card's top-left corner.
        imageRect.left = itemBgRect.left + paddingMedium;
        imageRect.right = imageRect.left + imageWidth;
        imageRect.top = itemBgRect.top + paddingMedium;
        imageRect.bottom = imageRect.top + imageHeight;

        // Title starts paddingLarge right of the image and paddingMedium below the image top.
        titleRect.left = imageRect.right + paddingLarge;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.top = imageRect.top + paddingMedium;
        titleRect.bottom = titleRect.top + titleHeight;

        // line1 sits directly under the title with no gap.
        line1Rect.left = titleRect.left;
        line1Rect.right = titleRect.left + line1Width;
        line1Rect.top = titleRect.bottom;
        line1Rect.bottom = line1Rect.top + line1Height;

        // Like count is bottom-aligned margin above the image bottom and left-aligned with the
        // title.
        likeRect.left = titleRect.left;
        likeRect.right = likeRect.left + likeWidth;
        likeRect.bottom = imageRect.bottom - margin;
        likeRect.top = likeRect.bottom - likeHeight;

        // Comment count follows like at margin to its right and shares its top edge.
        commentRect.left = likeRect.right + margin;
        commentRect.right = commentRect.left + commentWidth;
        commentRect.top = likeRect.top;
        commentRect.bottom = commentRect.top + commentHeight;

        // VIP badge is pinned to the avatar's bottom-right corner, overlapping the avatar.
        vipRect.right = avatarRect.right;
        vipRect.left = vipRect.right - vipWidth;
        vipRect.bottom = avatarRect.bottom;
        vipRect.top = vipRect.bottom - vipHeight;
    }

    @Override
    public void measureChildren() {
        margin = paddingXXLarge;
        gap = getResources().getDimensionPixelSize(R.dimen.padding_large);
        avatarWidth = getResources().getDimensionPixelSize(R.dimen.feed_header_size);
        avatarHeight = avatarWidth;
        // Time is measured first and without limits because nameWidth below subtracts its natural
        // width.
        time.measure(MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, MeasureSpec.UNSPECIFIED));
        timeWidth = time.getMeasuredWidth();
        timeHeight = time.getMeasuredHeight();
        // Name takes the rest of the line, for example 1080 - 120 - 150 - 3 * 48 = 666 with those
        // row, avatar, time and margin widths.
        nameWidth = measuredWidth - avatarWidth - timeWidth - 3 * margin;
        // Width is fixed and height is left free, so nameHeight grows with the lines the text
        // needs at that width.
        nickname.measure(MeasureSpec.makeMeasureSpec(nameWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        nameHeight = nickname.getMeasuredHeight();

        //计算内容
        imageWidth = getResources().getDimensionPixelSize(R.dimen.feed_post_width);
        // Cover keeps a 5:6 aspect ratio with integer division, for example 100 gives 120 and 101
        // gives 606 / 5 = 121.
        imageHeight = 6 * imageWidth / 5;
        // For example 1080 - 120 - 8 * 48 = 576 pixels of card width.
        itemBgWidth = measuredWidth - avatarWidth - 8 * margin;
        // Card height is the image plus paddingMedium above and below.
        itemBgHeight = imageHeight + 2 * paddingMedium;
        contentWidth = itemBgWidth;
        // Content is measured only when it has text. Hidden content counts as zero height.
        if(!TextUtils.isEmpty(content.getText().toString()))content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        contentHeight = content.getVisibility() == View.GONE ? 0 : content.getMeasuredHeight();
        // Title fills the card after the image, its paddingMedium inset and paddingLarge on each
        // side, for example 576 - 100 - 16 - 2 * 24 = 412.
        titleWidth = itemBgWidth - imageWidth - paddingMedium - 2 * paddingLarge;
        title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleHeight = title.getMeasuredHeight();
        line1Width = titleWidth;
        line1.measure(MeasureSpec.makeMeasureSpec(line1Width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        line1Height = line1.getMeasuredHeight();
        // Like, comment and VIP badge are measured unconstrained so each keeps its natural size.
        like.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        likeWidth = like.getMeasuredWidth();
        likeHeight = like.getMeasuredHeight();
        comment.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        commentWidth = comment.getMeasuredWidth();
        commentHeight = comment.getMeasuredHeight();
        vipTag.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        vipWidth = vipTag.getMeasuredWidth();
        vipHeight = vipTag.getMeasuredHeight();

        // Height sums margins, paddings, name, image and body text, so a row whose content is gone
        // is contentHeight shorter than one with text.
        totalHeight = 2 * margin + 2 * paddingLarge + nameHeight + imageHeight + contentHeight;
    }

    /**
     * Passes a null listener, which removes any avatar click listener left from an earlier item.
     */
    public void bind(TidingItem item) {
        bindWithListener(item, null);
    }

    public void bindWithListener(TidingItem item, OnClickListener listener) {
        // Both images are loaded through ImageLoader with a default drawable id for the view.
        ImageLoader.display(item.user.avatar, avatar, R.drawable.ic_user_default);
        ImageLoader.displayWithHandler(item.contentObject.image, DefaultDisplayer.getInstance(), image, R.drawable.ic_post_default);
        // Falls back to the account name when the nickname is null or empty.
        String nameString = TextUtils.isEmpty(item.user.nickname) ? item.user.name : item.user.nickname;
        // One TextView shows the chosen name, a space, then the item's title.
        nickname.setText(nameString + " " + item.title);
        // Receives the name shown, the nickname or its fallback.
        PrefsHelper.highlightText(getContext(), nickname, nameString, R.color.color_personal_center_feed_nickname_text);
        time.setText(PrefsHelper.formatTimeAgo(context, item.createdAt));
        title.setText(item.contentObject.title);
        line1.setText(item.contentObject.line1);
        like.setText(item.contentObject.line2);
        // Row carries the whole item and the avatar carries its user, so a shared click listener
        // can tell which user was tapped from the view alone.
        setTag(item);
        avatar.setTag(item.user);
        avatar.setOnClickListener(listener);
        // Counts are shown as plain decimal numbers.
        like.setText(String.valueOf(item.contentObject.likeCount));
        comment.setText(String.valueOf(item.contentObject.commentCount));
        // INVISIBLE still keeps its measured size, so vipRect is the same whether or not the user
        // is VIP.
        vipTag.setVisibility(item.user.vip ? View.VISIBLE : View.INVISIBLE);
        // Body text is shown only when non-empty; GONE makes measureChildren count it as zero
        // height and move the card up.
        if(!TextUtils.isEmpty(item.contentObject.content)){
            content.setText(item.contentObject.content);
            content.setVisibility(View.VISIBLE);
        }else {
            content.setVisibility(View.GONE);
        }

        // Called last, after every text and visibility change, so the layout works from the bound
        // values.
        requestFullLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Places each child at the rectangle layoutChildren computed; the parent's bounds passed
        // in are not used here.
        super.onLayout(changed, left, top, right, bottom);
        avatar.layout(avatarRect.left, avatarRect.top, avatarRect.right, avatarRect.bottom);
        nickname.layout(nameRect.left, nameRect.top, nameRect.right, nameRect.bottom);
        time.layout(timeRect.left, timeRect.top, timeRect.right, timeRect.bottom);
        itemBg.layout(itemBgRect.left, itemBgRect.top, itemBgRect.right, itemBgRect.bottom);
        image.layout(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
        title.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
        line1.layout(line1Rect.left, line1Rect.top, line1Rect.right, line1Rect.bottom);
        like.layout(likeRect.left, likeRect.top, likeRect.right, likeRect.bottom);
        comment.layout(commentRect.left, commentRect.top, commentRect.right, commentRect.bottom);
        vipTag.layout(vipRect.left, vipRect.top, vipRect.right, vipRect.bottom);
        content.layout(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured EXACTLY to its stored size, so its measured size matches the
        // rectangle it is laid out in.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        avatar.measure(MeasureSpec.makeMeasureSpec(avatarWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(avatarHeight, MeasureSpec.EXACTLY));
        nickname.measure(MeasureSpec.makeMeasureSpec(nameWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(nameHeight, MeasureSpec.EXACTLY));
        time.measure(MeasureSpec.makeMeasureSpec(timeWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(timeHeight, MeasureSpec.EXACTLY));
        itemBg.measure(MeasureSpec.makeMeasureSpec(itemBgWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemBgHeight, MeasureSpec.EXACTLY));
        image.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
        title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
        line1.measure(MeasureSpec.makeMeasureSpec(line1Width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(line1Height, MeasureSpec.EXACTLY));
        like.measure(MeasureSpec.makeMeasureSpec(likeWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(likeHeight, MeasureSpec.EXACTLY));
        comment.measure(MeasureSpec.makeMeasureSpec(commentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(commentHeight, MeasureSpec.EXACTLY));
        vipTag.measure(MeasureSpec.makeMeasureSpec(vipWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(vipHeight, MeasureSpec.EXACTLY));
        content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        // Height comes from totalHeight, not from heightMeasureSpec, so the row sizes itself to
        // its content.
        setMeasuredDimension(measuredWidth, totalHeight);
    }
}
