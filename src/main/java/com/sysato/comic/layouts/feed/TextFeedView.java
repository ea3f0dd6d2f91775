/*
 * Lays out one plain-text feed row by hand: an avatar with a VIP badge on its corner, a name line
 * with a time stamp at the right, a subtitle, and a background box around the item's text.
 * measureChildren caches the child sizes and the padding in fields. layoutChildren turns them into
 * Rects that onLayout applies, and onMeasure re-measures each child at exactly those sizes, so
 * measurement has to come first. bind fills the views from a TidingItem and asks for a full
 * layout.
 */
package com.sysato.comic.layouts.feed;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.image.ImageLoader;

import com.book.fiction.R;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.trend.TidingItem;

import de.hdodenhof.circleimageview.CircleImageView;

public class TextFeedView extends ForegroundLayout {

    public CircleImageView avatar;
    public TextView name;
    public TextView time;
    public ImageView background;
    public TextView subtitle;
    public TextView textCnt;
    public ImageView vipTag;

    /**
     * Child bounds in this view's coordinates, rewritten edge by edge on every pass of
     * layoutChildren.
     */
    private Rect avatarRect;
    private Rect nameRect;
    private Rect timeRect;

    private Rect backgroundRect;
    private Rect subtitleRect;

    private Rect textCntRect;

    private Rect vipTagRect;

    /**
     * Sizes from the last measureChildren run; layoutChildren and onMeasure trust them as they
     * are.
     */
    private int avatarWidth;
    private int avatarHeight;
    private int nameWidth;
    private int nameHeight;
    private int timeWidth;
    private int timeHeight;
    private int subtitleWidth;
    private int subtitleHeight;
    private int backgroundWidth;
    private int backgroundHeight;
    private int textCntWidth;
    private int textCntHeight;
    private int vipTagWidth;
    private int vipTagHeight;
    private int padding;

    public TextFeedView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.user_feed_text, this);

        avatar = (CircleImageView) findViewById(R.id.head);
        name = (TextView) findViewById(R.id.name);
        time = (TextView) findViewById(com.book.fiction.R.id.time);

        background = (ImageView) findViewById(R.id.item_bg);
        subtitle = (TextView) findViewById(R.id.subtitle);
        textCnt = (TextView) findViewById(R.id.text_cnt);

        vipTag = (ImageView) findViewById(R.id.viptag);

        // The TypedArray is recycled only after the drawable has been read from it, and the
        // drawable then becomes the pressed-state foreground.
        final TypedArray attrBackground = context
                .obtainStyledAttributes(new int[] { com.book.fiction.R.attr.selectableItemBackgroundBorderless });
        final Drawable foreground = attrBackground.getDrawable(0);
        attrBackground.recycle();

        setForeground(foreground);
        setClickable(true);
    }

    @Override
    public void initRects() {
        avatarRect = new Rect();
        nameRect = new Rect();
        timeRect = new Rect();

        backgroundRect = new Rect();
        subtitleRect = new Rect();
        // The Rects must exist before layoutChildren runs, because it only assigns their fields.
        textCntRect = new Rect();

        vipTagRect = new Rect();
    }

    @Override
    public void layoutChildren(boolean changed, int l, int t, int r, int b) {
        avatarRect.left = padding;
        avatarRect.top = padding;
        avatarRect.bottom = avatarRect.top + avatarHeight;
        avatarRect.right = avatarRect.left + avatarWidth;

        nameRect.left = avatarRect.right + paddingMedium;
        nameRect.top = padding;
        nameRect.bottom = nameRect.top + nameHeight;
        nameRect.right = nameRect.left + nameWidth;

        timeRect.right = measuredWidth - padding;
        // Centres the time against the name line, so a time taller than the name starts above the
        // top padding.
        timeRect.top = (nameHeight - timeHeight) / 2 + padding;
        timeRect.bottom = timeRect.top + timeHeight;
        timeRect.left = timeRect.right - timeWidth;

        // The subtitle and background line up with the name's left edge, each one padding below
        // the element above it.
        subtitleRect.left = nameRect.left;
        subtitleRect.top = nameRect.bottom + padding;
        subtitleRect.bottom = subtitleRect.top + subtitleHeight;
        subtitleRect.right = subtitleRect.left + subtitleWidth;

        backgroundRect.left = subtitleRect.left;
        backgroundRect.top = subtitleRect.bottom + padding;
        backgroundRect.bottom = backgroundRect.top + backgroundHeight;
        backgroundRect.right = backgroundRect.left + backgroundWidth;

        // The text is inset by one padding inside the background. The background height of
        // textCntHeight plus two paddings gives the same gap below it.
        textCntRect.left = backgroundRect.left + padding;
        textCntRect.top = backgroundRect.top + padding;
        textCntRect.bottom = textCntRect.top + textCntHeight;
        textCntRect.right = textCntRect.left + textCntWidth;

        // The badge is anchored to the avatar's bottom-right corner and overlaps it.
        vipTagRect.right = avatarRect.right;
        vipTagRect.bottom = avatarRect.bottom;
        vipTagRect.left = vipTagRect.right - vipTagWidth;
        vipTagRect.top = vipTagRect.bottom - vipTagHeight;
    }

    @Override
    public void measureChildren() {
        padding = paddingXXXLarge;

        avatarWidth = getResources().getDimensionPixelSize(R.dimen.feed_header_size);
        avatarHeight = avatarWidth;

        // The time is measured unconstrained, so its natural width is taken off the name's share.
        time.measure(makeMeasureSpec(-1, UNSPECIFIED), makeMeasureSpec(-1, UNSPECIFIED));
        timeWidth = time.getMeasuredWidth();
        timeHeight = time.getMeasuredHeight();

        // For example, with a width of 1080, an avatar of 120, a time of 150 and a padding of 30,
        // the name gets 720 and may wrap.
        nameWidth = measuredWidth - avatarWidth - timeWidth - padding * 3;
        name.measure(makeMeasureSpec(nameWidth, EXACTLY), makeMeasureSpec(0, UNSPECIFIED));
        nameHeight = name.getMeasuredHeight();

        subtitleWidth = measuredWidth - avatarWidth - padding * 6;
        subtitle.measure(makeMeasureSpec(subtitleWidth, EXACTLY), makeMeasureSpec(0, UNSPECIFIED));
        subtitleHeight = subtitle.getMeasuredHeight();

        // The text uses the subtitle's width and an unbounded height, so a long text makes the row
        // taller instead of being clipped.
        textCntWidth = subtitleWidth;
        textCnt.measure(makeMeasureSpec(textCntWidth, EXACTLY), makeMeasureSpec(0, UNSPECIFIED));
        textCntHeight = textCnt.getMeasuredHeight();

        backgroundWidth = measuredWidth - avatarWidth - 5 * padding;
        // The background grows with the text. For example, 200 pixels of text and a padding of 30
        // give a box 260 high.
        backgroundHeight = textCntHeight + 2 * padding;

        vipTag.measure(makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(0, UNSPECIFIED));
        vipTagWidth = vipTag.getMeasuredWidth();
        vipTagHeight = vipTag.getMeasuredHeight();

        // The height sums the right column plus four paddings. The avatar does not add to it.
        measuredHeight = nameHeight + subtitleHeight + backgroundHeight + padding * 4;
    }

    public void bind(TidingItem tiding) {
        // Passing null clears any avatar listener left over from an earlier bind of a reused row.
        bindWithListener(tiding, null);
    }

    public void bindWithListener(final TidingItem tiding, final OnClickListener listener) {
        // Bind data
        ImageLoader.display(tiding.user.avatar, avatar, 0);

        textCnt.setText(tiding.contentText);
        time.setText(PrefsHelper.formatTimeAgo(context, tiding.createdAt));
        // An empty or null nickname falls back to the account name.
        String nameString = TextUtils.isEmpty(tiding.user.nickname) ? tiding.user.name : tiding.user.nickname;
        name.setText(nameString + " " + tiding.title);
        // Only the name prefix of "name title" gets the nickname colour.
        PrefsHelper.highlightText(getContext(), name, nameString,
                R.color.color_personal_center_feed_nickname_text);
        subtitle.setText(tiding.subtitle);

        // The item and the user are kept as tags so that click handlers can get them back from the
        // clicked view.
        setTag(tiding);
        avatar.setTag(tiding.user);
        avatar.setOnClickListener(listener);

        // INVISIBLE keeps the badge measured and laid out, so its Rect stays valid for every user.
        vipTag.setVisibility(tiding.user.vip ? View.VISIBLE : View.INVISIBLE);
        // Request to layout
        requestFullLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions come only from the Rects filled by layoutChildren.
        super.onLayout(changed, l, t, r, b);

        avatar.layout(avatarRect.left, avatarRect.top, avatarRect.right, avatarRect.bottom);
        name.layout(nameRect.left, nameRect.top, nameRect.right, nameRect.bottom);
        time.layout(timeRect.left, timeRect.top, timeRect.right, timeRect.bottom);

        subtitle.layout(subtitleRect.left, subtitleRect.top, subtitleRect.right, subtitleRect.bottom);

        background.layout(backgroundRect.left, backgroundRect.top, backgroundRect.right, backgroundRect.bottom);
        textCnt.layout(textCntRect.left, textCntRect.top, textCntRect.right, textCntRect.bottom);

        vipTag.layout(vipTagRect.left, vipTagRect.top, vipTagRect.right, vipTagRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are re-measured at their cached sizes so that their measured sizes agree with
        // the Rects used in onLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        avatar.measure(
                makeMeasureSpec(avatarWidth, EXACTLY),
                makeMeasureSpec(avatarHeight, EXACTLY));
        name.measure(
                makeMeasureSpec(nameWidth, EXACTLY),
                makeMeasureSpec(nameHeight, EXACTLY));
        time.measure(
                makeMeasureSpec(timeWidth, EXACTLY),
                makeMeasureSpec(timeHeight, EXACTLY));

        background.measure(
                makeMeasureSpec(backgroundWidth, EXACTLY),
                makeMeasureSpec(backgroundHeight, EXACTLY));

        subtitle.measure(
                makeMeasureSpec(subtitleWidth, EXACTLY),
                makeMeasureSpec(subtitleHeight, EXACTLY));

        textCnt.measure(
                makeMeasureSpec(textCntWidth, EXACTLY),
                makeMeasureSpec(textCntHeight, EXACTLY));

        vipTag.measure(
                makeMeasureSpec(vipTagWidth, EXACTLY),
                makeMeasureSpec(vipTagHeight, EXACTLY));

        // The incoming specs are not used here. The size comes from measuredWidth and the
        // measuredHeight computed in measureChildren.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
