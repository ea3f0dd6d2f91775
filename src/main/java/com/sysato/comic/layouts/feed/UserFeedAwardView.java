/*
 * Feed row built from a TidingItem. It shows an avatar with an optional VIP badge, a line joining
 * the user's display name and the item title, a relative time, and a box holding a square image
 * with a title and one more line of text. bindWithListener fills the children and invalidates the
 * cached sizes. measureChildren then derives every size from the available width and resource
 * dimensions, and layoutChildren turns those sizes into rectangles. onMeasure and onLayout apply
 * them to the children. The row's height comes from a fixed formula, not from the children.
 */
package com.sysato.comic.layouts.feed;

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
import app.image.DefaultDisplayer;
import com.book.fiction.R;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.trend.TidingItem;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserFeedAwardView extends ForegroundLayout {
    public CircleImageView headView;

    public TextView nameView;

    public TextView timeView;

    public ImageView imageView;

    public ImageView itemBgView;

    public TextView titleView;

    public TextView line1View;

    public ImageView vipTagView;

    /**
     * Child positions filled by layoutChildren and created in initRects. They have no field
     * initializers because initRects runs from the superclass constructor.
     */
    private Rect headRect;

    private Rect nameRect;

    private Rect timeRect;

    private Rect itemBgRect;

    private Rect imageRect;

    private Rect titleRect;

    private Rect line1Rect;

    private Rect vipRect;


    /**
     * Sizes cached by measureChildren and reused by onMeasure and layoutChildren until the layout
     * is invalidated.
     */
    private int outerPadding;
    private int headWidth;
    private int headHeight;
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
    private int vipWidth;
    private int vipHeight;
    private int totalHeight;

    public UserFeedAwardView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.user_feed_award, this);

        this.headView = (CircleImageView) findViewById(R.id.head);
        this.nameView = (TextView) findViewById(R.id.name);
        this.timeView = (TextView) findViewById(R.id.time);
        this.imageView = (ImageView) findViewById(R.id.img);
        this.itemBgView = (ImageView) findViewById(R.id.item_bg);

        this.titleView = (TextView) findViewById(R.id.title);
        this.line1View = (TextView) findViewById(R.id.line1);
        this.vipTagView = (ImageView) findViewById(R.id.viptag);

        // The theme's borderless selectable background becomes the foreground, so press feedback
        // is drawn over the whole row.
        TypedArray background = context.obtainStyledAttributes(new int[]{
                R.attr.selectableItemBackgroundBorderless
        });
        Drawable foregroundDrawable = background.getDrawable(0);
        background.recycle();
        setForeground(foregroundDrawable);
        // A view that is not clickable does not enter the pressed state, so the foreground would
        // give no feedback.
        setClickable(true);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sysato.comic.layouts.feed.ForegroundLayout#initRects()
     */
    @Override
    public void initRects() {
        this.headRect = new Rect();
        this.nameRect = new Rect();
        this.timeRect = new Rect();
        this.itemBgRect = new Rect();
        this.imageRect = new Rect();
        this.titleRect = new Rect();
        this.line1Rect = new Rect();
        this.vipRect = new Rect();
    }


    @Override
    public void layoutChildren(boolean changed, int l, int t, int r, int b) {
        headRect.left = outerPadding;
        headRect.top = outerPadding;
        headRect.bottom = headRect.top + headHeight;
        headRect.right = headRect.left + headWidth;

        // The name starts paddingMedium to the right of the avatar, and the box below shares that
        // left edge.
        nameRect.left = headRect.right + paddingMedium;
        nameRect.top = outerPadding;
        nameRect.bottom = nameRect.top + nameHeight;
        nameRect.right = nameRect.left + nameWidth;

        // The time is right-aligned at the outer padding and centred vertically on the name line.
        // Example: outerPadding 30, nameHeight 60 and timeHeight 40 give top 30 + (60 - 40) / 2 =
        // 40 and bottom 80.
        timeRect.right = measuredWidth - outerPadding;
        timeRect.top = outerPadding + (nameHeight - timeHeight) / 2;
        timeRect.bottom = timeRect.top + timeHeight;
        timeRect.left = timeRect.right - timeWidth;

        itemBgRect.left = nameRect.left;
        itemBgRect.right = itemBgRect.left + itemBgWidth;
        // The box begins paddingMedium below the name. Its height from measureChildren leaves
        // paddingMedium above and below the image.
        itemBgRect.top = nameRect.bottom + paddingMedium;
        itemBgRect.bottom = itemBgRect.top + itemBgHeight;

        imageRect.left = itemBgRect.left + paddingMedium;
        imageRect.right = imageRect.left + imageWidth;
        imageRect.top = itemBgRect.top + paddingMedium;
        imageRect.bottom = imageRect.top + imageHeight;


        // The title sits paddingLarge right of the image and paddingMedium below its top; line1
        // follows directly under the title.
        titleRect.left = imageRect.right + paddingLarge;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.top = imageRect.top + paddingMedium;
        titleRect.bottom = titleRect.top + titleHeight;

        line1Rect.left = titleRect.left;
        line1Rect.right = line1Rect.left + line1Width;
        line1Rect.top = titleRect.bottom;
        line1Rect.bottom = line1Rect.top + line1Height;

        // The VIP badge shares the avatar's bottom-right corner and overlaps it.
        vipRect.right = headRect.right;
        vipRect.left = vipRect.right - vipWidth;
        vipRect.bottom = headRect.bottom;
        vipRect.top = vipRect.bottom - vipHeight;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sysato.comic.layouts.feed.ForegroundLayout#measureChildren()
     */
    @Override
    public void measureChildren() {
        // Every width here depends on measuredWidth, which onMeasure sets before this runs.
        outerPadding = paddingXXXLarge;
        headWidth = headHeight = getResources().getDimensionPixelSize(R.dimen.feed_header_size);
        // The time is measured unconstrained so it keeps its natural width, and the name takes
        // what is left. Example: width 1080, avatar 120, time 150 and outer padding 30 give a name
        // width of 1080 - 120 - 150 - 120 = 690.
        timeView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        timeWidth = timeView.getMeasuredWidth();
        timeHeight = timeView.getMeasuredHeight();
        nameWidth = measuredWidth - headWidth - timeWidth - 4 * outerPadding;
        nameView.measure(MeasureSpec.makeMeasureSpec(nameWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(LayoutParams.MATCH_PARENT, MeasureSpec.UNSPECIFIED));
        nameHeight = nameView.getMeasuredHeight();

        imageWidth = imageHeight = getResources().getDimensionPixelSize(R.dimen.feed_post_width);

        // Box width is the full width minus the avatar and five outer paddings; with the numbers
        // above, 1080 - 120 - 150 = 810.
        itemBgWidth = measuredWidth - headWidth - outerPadding * 5;
        itemBgHeight = paddingMedium * 2 + imageHeight;


        // The title gets the box width minus the image, one paddingMedium and two paddingLarge.
        // Example: 810 - 180 - 10 - 40 = 580.
        titleWidth = itemBgWidth - imageWidth - paddingMedium - paddingLarge * 2;
        titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Title and line1 heights follow their text at a fixed width, so they change after bind
        // sets new text.
        titleHeight = titleView.getMeasuredHeight();
        line1Width = titleWidth;
        line1View.measure(MeasureSpec.makeMeasureSpec(line1Width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        line1Height = line1View.getMeasuredHeight();

        // The badge keeps its natural size, which layoutChildren uses to inset it into the
        // avatar's corner.
        vipTagView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        vipWidth = vipTagView.getMeasuredWidth();
        vipHeight = vipTagView.getMeasuredHeight();

        // Fixed formula that ignores the title and description heights. Example: xxxl 30, large 20,
        // name 60 and image 180 give 60+40+60+180 = 340.
        totalHeight = paddingXXXLarge * 2 + paddingLarge * 2 + nameHeight + imageHeight;
    }

    /**
     * Passes a null listener, which clears any header click listener left by an earlier bind.
     */
    public void bind(TidingItem tidingItem) {
        bindWithListener(tidingItem, null);
    }

    public void bindWithListener(TidingItem tidingItem, OnClickListener headerClickListener) {
        ImageLoader.display(tidingItem.user.avatar, headView, R.drawable.ic_user_default);
        ImageLoader.displayWithHandler(tidingItem.contentObject.image, DefaultDisplayer.getInstance(), imageView, R.drawable.icon_post_default);

        // Falls back to the account name when the nickname is null or empty.
        String nameString = !TextUtils.isEmpty(tidingItem.user.nickname) ? tidingItem.user.nickname : tidingItem.user.name;
        nameView.setText(nameString + " " + tidingItem.title);
        PrefsHelper.highlightText(getContext(), nameView, nameString, R.color.color_personal_center_feed_nickname_text);
        timeView.setText(PrefsHelper.formatTimeAgo(context, tidingItem.createdAt));
        titleView.setText(tidingItem.contentObject.title);
        line1View.setText(tidingItem.contentObject.line1);
        // The row is tagged with the item and the avatar with its user. A header click listener
        // receives the avatar view and can read the user from its tag.
        setTag(tidingItem);
        headView.setTag(tidingItem.user);
        headView.setOnClickListener(headerClickListener);
        // INVISIBLE rather than GONE, so the badge is still measured and laid out, only not drawn.
        vipTagView.setVisibility(tidingItem.user.vip ? View.VISIBLE : View.INVISIBLE);
        // New text can change heights, so the cached sizes are discarded and measureChildren runs
        // on the next pass.
        requestFullLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super computes the rectangles first; the children are then placed from them.
        super.onLayout(changed, l, t, r, b);

        headView.layout(headRect.left, headRect.top, headRect.right, headRect.bottom);
        nameView.layout(nameRect.left, nameRect.top, nameRect.right, nameRect.bottom);
        timeView.layout(timeRect.left, timeRect.top, timeRect.right, timeRect.bottom);
        itemBgView.layout(itemBgRect.left, itemBgRect.top, itemBgRect.right, itemBgRect.bottom);
        imageView.layout(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
        titleView.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
        line1View.layout(line1Rect.left, line1Rect.top, line1Rect.right, line1Rect.bottom);
        vipTagView.layout(vipRect.left, vipRect.top, vipRect.right, vipRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs measureChildren when needed. Each child is then measured exactly to its
        // cached size so that its size matches the rectangle it gets in onLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        headView.measure(MeasureSpec.makeMeasureSpec(headWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(headHeight, MeasureSpec.EXACTLY));
        nameView.measure(MeasureSpec.makeMeasureSpec(nameWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(nameHeight, MeasureSpec.EXACTLY));
        timeView.measure(MeasureSpec.makeMeasureSpec(timeWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(timeHeight, MeasureSpec.EXACTLY));
        itemBgView.measure(MeasureSpec.makeMeasureSpec(itemBgWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(itemBgHeight, MeasureSpec.EXACTLY));
        imageView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
        titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
        line1View.measure(MeasureSpec.makeMeasureSpec(line1Width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(line1Height, MeasureSpec.EXACTLY));
        vipTagView.measure(MeasureSpec.makeMeasureSpec(vipWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(vipHeight, MeasureSpec.EXACTLY));

        // Replaces the size set by super with the full width and the fixed totalHeight.
        setMeasuredDimension(measuredWidth, totalHeight);
    }
}
