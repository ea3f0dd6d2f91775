/*
 * Lays out one feed row for a rating: a round avatar with an optional VIP badge, a name line with
 * a relative time at the right, and a card holding a rounded cover image beside a title, the
 * numeric score, scoreName and a rating word taken from a string array. It follows the same path
 * as the post row: bindWithListener fills the children and requests a full layout, and
 * measureChildren sizes them. layoutChildren then places them in rectangles made by initRects, and
 * onMeasure and onLayout apply the results. There is no body text, so the card sits right under
 * the name and the row height changes only with nameHeight.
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
import com.makeramen.roundedimageview.RoundedImageView;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.trend.TidingItem;

import de.hdodenhof.circleimageview.CircleImageView;

public class ScoreFeedView extends ForegroundLayout {
    /**
     * Child views, each looked up once in the constructor from the inflated layout.
     */
    public CircleImageView avatar;
    public TextView nickname;
    public TextView time;
    public RoundedImageView image;
    public ImageView itemBg;
    public TextView title;
    public TextView score;
    public TextView scoreName;
    public TextView scoreType;
    public ImageView vipTag;

    /**
     * Outer spacing of the row; half of it separates the score from the scoreType and scoreName
     * texts.
     */
    private int margin;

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
    private int scoreWidth;
    private int scoreHeight;
    private int scoreNameWidth;
    private int scoreNameHeight;
    private int scoreTypeWidth;
    private int scoreTypeHeight;
    private int vipWidth;
    private int vipHeight;
    private int totalHeight;

    /**
     * Child bounds, created once by initRects and overwritten on every layoutChildren call.
     */
    private Rect avatarRect;
    private Rect nameRect;
    private Rect timeRect;
    private Rect itemBgRect;
    private Rect imageRect;
    private Rect titleRect;
    private Rect scoreRect;
    private Rect scoreNameRect;
    private Rect scoreTypeRect;
    private Rect vipRect;

    public ScoreFeedView(Context context) {
        super(context);

        // Inflates the children straight into this view so the lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.user_feed_score, this);

        avatar = (CircleImageView) findViewById(R.id.head);
        nickname = (TextView) findViewById(R.id.name);
        time = (TextView) findViewById(com.book.fiction.R.id.time);
        itemBg = (ImageView) findViewById(R.id.item_bg);
        image = (RoundedImageView) findViewById(R.id.img);
        title = (TextView) findViewById(com.book.fiction.R.id.title);
        score = (TextView) findViewById(R.id.score);
        scoreName = (TextView) findViewById(R.id.score_name);
        scoreType = (TextView) findViewById(R.id.score_type);
        vipTag = (ImageView) findViewById(R.id.viptag);

        // Theme's borderless selectable background becomes the foreground; the TypedArray is
        // recycled right after the drawable is read.
        TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{com.book.fiction.R.attr.selectableItemBackgroundBorderless});
        Drawable drawable = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        setForeground(drawable);
        setClickable(true);
    }

    @Override
    public void initRects() {
        // onLayout reads all ten rectangles, so they must be created before the first layout.
        avatarRect = new Rect();
        nameRect = new Rect();
        timeRect = new Rect();
        itemBgRect = new Rect();
        imageRect = new Rect();
        titleRect = new Rect();
        scoreRect = new Rect();
        scoreNameRect = new Rect();
        scoreTypeRect = new Rect();
        vipRect = new Rect();
    }

    @Override
    public void layoutChildren(boolean changed, int left, int top, int right, int bottom) {
        avatarRect.left = margin;
        avatarRect.top = margin;
        avatarRect.bottom = margin + avatarHeight;
        avatarRect.right = margin + avatarWidth;

        // Name starts paddingMedium right of the avatar, a smaller step than the margin around the
        // row.
        nameRect.left = avatarRect.right + paddingMedium;
        nameRect.top = margin;
        nameRect.bottom = margin + nameHeight;
        nameRect.right = nameRect.left + nameWidth;


        // Time is right-aligned at margin from the row's right edge.
        timeRect.right = measuredWidth - margin;
        timeRect.left = timeRect.right - timeWidth;

        // Centred on the name line: nameHeight 60 and timeHeight 40 give margin + 10.
        timeRect.top = margin + (nameHeight - timeHeight) / 2;
        timeRect.bottom = timeRect.top + timeHeight;

        // Card sits paddingMedium under the name, aligned with the name's left edge.
        itemBgRect.left = nameRect.left;
        itemBgRect.right = itemBgRect.left + itemBgWidth;
        itemBgRect.top = nameRect.bottom + paddingMedium;
        itemBgRect.bottom = itemBgRect.top + itemBgHeight;

        // Image is inset paddingMedium inside the card.
        imageRect.left = itemBgRect.left + paddingMedium;
        imageRect.right = imageRect.left + imageWidth;
        imageRect.top = itemBgRect.top + paddingMedium;
        imageRect.bottom = imageRect.top + imageHeight;

        // Title begins paddingLarge right of the image and paddingMedium below its top.
        titleRect.left = imageRect.right + paddingLarge;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.top = imageRect.top + paddingMedium;
        titleRect.bottom = titleRect.top + titleHeight;

        // Score sits on the card's bottom edge under the title's left edge.
        scoreRect.left = titleRect.left;
        scoreRect.right = scoreRect.left + scoreWidth;
        scoreRect.bottom = itemBgRect.bottom;
        scoreRect.top = scoreRect.bottom - scoreHeight;

        // scoreType starts margin / 2 right of the score and sits margin / 2 above the card
        // bottom, for example 30 each with a margin of 60.
        scoreTypeRect.left = titleRect.left + scoreWidth + margin/2;
        scoreTypeRect.right = scoreTypeRect.left + scoreTypeWidth;
        scoreTypeRect.bottom = itemBgRect.bottom - margin/2;
        scoreTypeRect.top = scoreTypeRect.bottom - scoreTypeHeight;

        // scoreName is stacked directly on top of scoreType with their left edges aligned.
        scoreNameRect.left = scoreTypeRect.left;
        scoreNameRect.bottom = scoreTypeRect.top;
        scoreNameRect.right = scoreNameRect.left + scoreNameWidth;
        scoreNameRect.top = scoreNameRect.bottom - scoreNameHeight;

        // VIP badge is pinned to the avatar's bottom-right corner.
        vipRect.right = avatarRect.right;
        vipRect.left = vipRect.right - vipWidth;
        vipRect.bottom = avatarRect.bottom;
        vipRect.top = vipRect.bottom - vipHeight;

    }

    @Override
    public void measureChildren() {
        // This row uses the larger paddingXXXLarge margin. Every width below scales with it.
        margin = paddingXXXLarge;
        // Avatar is square, sized from the feed_header_size dimension.
        avatarWidth = getResources().getDimensionPixelSize(R.dimen.feed_header_size);
        avatarHeight = avatarWidth;

        // Time is measured first, unconstrained, because nameWidth subtracts its width.
        time.measure(MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, MeasureSpec.UNSPECIFIED));
        timeWidth = time.getMeasuredWidth();
        timeHeight = time.getMeasuredHeight();

        // Name fills the line between avatar and time, for example 1080 - 120 - 150 - 3 * 60 =
        // 630.
        nameWidth = measuredWidth - avatarWidth - timeWidth - 3 * margin;
        nickname.measure(MeasureSpec.makeMeasureSpec(nameWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, MeasureSpec.UNSPECIFIED));
        nameHeight = nickname.getMeasuredHeight();

        //计算内容

        imageWidth = getResources().getDimensionPixelSize(R.dimen.feed_post_width);
        // Cover keeps a 5:6 aspect ratio with integer division, for example 100 gives 120.
        imageHeight = 6 * imageWidth / 5;

        // For example 1080 - 120 - 5 * 60 = 660 pixels of card width.
        itemBgWidth = measuredWidth - avatarWidth - 5 * margin;
        itemBgHeight = imageHeight + 2 * paddingMedium;

        // Title fills the card after the image, its paddingMedium inset and paddingLarge on each
        // side.
        titleWidth = itemBgWidth - imageWidth - paddingMedium - 2 * paddingLarge;
        title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleHeight = title.getMeasuredHeight();

        // scoreName, scoreType, score and the badge take their natural sizes, so their order here
        // does not matter.
        scoreName.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        scoreNameWidth = scoreName.getMeasuredWidth();
        scoreNameHeight = scoreName.getMeasuredHeight();

        scoreType.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        scoreTypeWidth = scoreType.getMeasuredWidth();
        scoreTypeHeight = scoreType.getMeasuredHeight();

        score.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        scoreWidth = score.getMeasuredWidth();
        scoreHeight = score.getMeasuredHeight();

        vipTag.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        vipWidth = vipTag.getMeasuredWidth();
        vipHeight = vipTag.getMeasuredHeight();

        // Height is margins, paddings, name and image; the card's own paddingMedium rows are not
        // added separately.
        totalHeight = 2 * margin + 2 * paddingLarge + nameHeight + imageHeight;
    }

    /**
     * Passes a null listener, which removes any avatar click listener from an earlier item.
     */
    public void bind(TidingItem item) {
        bindWithListener(item, null);
    }

    public void bindWithListener(TidingItem item, OnClickListener listener) {
        ImageLoader.display(item.user.avatar, avatar, R.drawable.ic_user_default);
        // Cover and avatar load through ImageLoader with default drawable ids.
        ImageLoader.displayWithHandler(item.contentObject.image, DefaultDisplayer.getInstance(), image, R.drawable.icon_post_default);
        // Falls back to the account name when the nickname is null or empty, then shows that name,
        // a space and the item's title.
        String nameString = TextUtils.isEmpty(item.user.nickname) ? item.user.name : item.user.nickname;
        nickname.setText(nameString + " " + item.title);
        PrefsHelper.highlightText(getContext(), nickname, nameString, R.color.color_personal_center_feed_nickname_text);
        time.setText(PrefsHelper.formatTimeAgo(context, item.createdAt));
        title.setText(item.contentObject.title);
        score.setText(String.valueOf(item.contentObject.score));
        // Picks the rating word by distance from 5: score 5 gives index 0 and score 1 gives index
        // 4. Score 7 gives index 2, the same as 3. An index past the array's end throws
        // ArrayIndexOutOfBoundsException.
        String[] rates = getResources().getStringArray(R.array.rate);
        int index = Math.abs(item.contentObject.score - 5);
        scoreType.setText(rates[index]);
        // Row carries the item and the avatar carries its user, so a click listener can read
        // either from the clicked view.
        setTag(item);
        avatar.setTag(item.user);
        avatar.setOnClickListener(listener);
        // INVISIBLE keeps the badge's measured size, so vipRect does not depend on VIP status.
        vipTag.setVisibility(item.user.vip ? VISIBLE : View.INVISIBLE);
        // Requested after all text changes so the new text widths are measured.
        requestFullLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Places each child at its rectangle from layoutChildren; the passed bounds are not used
        // here.
        super.onLayout(changed, left, top, right, bottom);
        avatar.layout(avatarRect.left, avatarRect.top, avatarRect.right, avatarRect.bottom);
        nickname.layout(nameRect.left, nameRect.top, nameRect.right, nameRect.bottom);
        time.layout(timeRect.left, timeRect.top, timeRect.right, timeRect.bottom);
        itemBg.layout(itemBgRect.left, itemBgRect.top, itemBgRect.right, itemBgRect.bottom);
        image.layout(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
        title.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
        score.layout(scoreRect.left, scoreRect.top, scoreRect.right, scoreRect.bottom);
        scoreName.layout(scoreNameRect.left, scoreNameRect.top, scoreNameRect.right, scoreNameRect.bottom);
        scoreType.layout(scoreTypeRect.left, scoreTypeRect.top, scoreTypeRect.right, scoreTypeRect.bottom);
        vipTag.layout(vipRect.left, vipRect.top, vipRect.right, vipRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured EXACTLY to the sizes from measureChildren so they fill their
        // rectangles.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        avatar.measure(MeasureSpec.makeMeasureSpec(avatarWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(avatarHeight, MeasureSpec.EXACTLY));
        nickname.measure(MeasureSpec.makeMeasureSpec(nameWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(nameHeight, MeasureSpec.EXACTLY));
        time.measure(MeasureSpec.makeMeasureSpec(timeWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(timeHeight, MeasureSpec.EXACTLY));
        itemBg.measure(MeasureSpec.makeMeasureSpec(itemBgWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemBgHeight, MeasureSpec.EXACTLY));
        image.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
        title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
        score.measure(MeasureSpec.makeMeasureSpec(scoreWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scoreHeight, MeasureSpec.EXACTLY));
        scoreName.measure(MeasureSpec.makeMeasureSpec(scoreNameWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scoreNameHeight, MeasureSpec.EXACTLY));
        scoreType.measure(MeasureSpec.makeMeasureSpec(scoreTypeWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scoreTypeHeight, MeasureSpec.EXACTLY));
        vipTag.measure(MeasureSpec.makeMeasureSpec(vipWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(vipHeight, MeasureSpec.EXACTLY));
        // Height is totalHeight regardless of heightMeasureSpec.
        setMeasuredDimension(measuredWidth, totalHeight);
    }
}
