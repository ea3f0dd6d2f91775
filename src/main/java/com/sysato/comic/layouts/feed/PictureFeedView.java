/*
 * Draws a feed row for one TidingItem whose image is taller than it is wide, placing every child
 * by explicit arithmetic. The avatar sits top-left with a VIP badge over its lower-right corner,
 * and the name and relative time share the first row. Below them, a background panel holds the
 * image beside a title and two text lines. measureChildren derives all sizes from the current
 * width, layoutChildren converts them into Rects, and onMeasure and onLayout apply them to the
 * children, so these steps depend on that order. Binding an item fills text and images, then asks
 * for a new layout.
 */
package com.sysato.comic.layouts.feed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import app.image.ImageLoader;
import app.image.DefaultDisplayer;

import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.trend.TidingItem;

import de.hdodenhof.circleimageview.CircleImageView;

public class PictureFeedView extends ForegroundLayout {
    /**
     * Pixel sizes written by measureChildren and read by layoutChildren and onMeasure; they only
     * fit the width and text present when measureChildren last ran.
     */
    private int padding;
    private int headerSize;
    private int headerHeight;
    private int nameWidth;
    private int nameHeight;
    private int timeWidth;
    private int timeHeight;
    private int contentWidth;
    private int bgHeight;
    private int imageWidth;
    private int imageHeight;
    private int titleWidth;
    private int titleHeight;
    private int line1Width;
    private int line1Height;
    private int line2Width;
    private int line2Height;
    private int vipWidth;
    private int vipHeight;
    private int totalHeight;

    /**
     * Child bounds relative to this view, allocated once in initRects and refilled by each
     * layoutChildren call.
     */
    private Rect headRect;
    private Rect nameRect;
    private Rect timeRect;
    private Rect bgRect;
    private Rect imageRect;
    private Rect titleRect;
    private Rect line1Rect;
    private Rect line2Rect;
    private Rect vipRect;

    /**
     * Children looked up by id in the inflated layout and left public for callers.
     */
    public CircleImageView avatar;
    public TextView nameView;
    public TextView timeView;
    public ImageView imageView;
    public ImageView itemBgView;
    public TextView titleView;
    public TextView line1View;
    public TextView line2View;
    public ImageView vipTagView;

    public PictureFeedView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(com.book.fiction.R.layout.user_feed_picture, this);
        avatar = (CircleImageView) findViewById(com.book.fiction.R.id.head);
        nameView = (TextView) findViewById(com.book.fiction.R.id.name);
        timeView = (TextView) findViewById(com.book.fiction.R.id.time);
        imageView = (ImageView) findViewById(com.book.fiction.R.id.img);
        itemBgView = (ImageView) findViewById(com.book.fiction.R.id.item_bg);
        titleView = (TextView) findViewById(com.book.fiction.R.id.title);
        line1View = (TextView) findViewById(com.book.fiction.R.id.line1);
        line2View = (TextView) findViewById(com.book.fiction.R.id.line2);
        vipTagView = (ImageView) findViewById(com.book.fiction.R.id.viptag);

        // The foreground comes from the theme's borderless selectable background; the TypedArray
        // is recycled once its one drawable is read.
        TypedArray a = context.obtainStyledAttributes(new int[]{com.book.fiction.R.attr.selectableItemBackgroundBorderless});
        Drawable foreground = a.getDrawable(0);
        a.recycle();

        setForeground(foreground);
        // Clickable so the row receives touches and takes the pressed state.
        setClickable(true);
    }

    @Override
    public void initRects() {
        headRect = new Rect();
        nameRect = new Rect();
        timeRect = new Rect();
        bgRect = new Rect();
        imageRect = new Rect();
        titleRect = new Rect();
        line1Rect = new Rect();
        line2Rect = new Rect();
        vipRect = new Rect();
    }

    @Override
    public void layoutChildren(boolean changed, int left, int top, int right, int bottom) {
        // The avatar is a headerSize square inset by padding from the top-left corner.
        headRect.left = padding;
        headRect.top = padding;
        headRect.bottom = padding + headerHeight;
        headRect.right = padding + headerSize;

        // The name begins a medium gap after the avatar, top-aligned with it.
        nameRect.left = headRect.right + ForegroundLayout.paddingMedium;
        nameRect.top = padding;
        nameRect.bottom = nameRect.top + nameHeight;
        nameRect.right = nameRect.left + nameWidth;

        // The time hugs the right padding and is centred on the name row; nameHeight 50 with
        // timeHeight 30 puts its top at padding + 10.
        timeRect.right = measuredWidth - padding;
        timeRect.top = padding + (nameHeight - timeHeight) / 2;
        timeRect.bottom = timeRect.top + timeHeight;
        timeRect.left = timeRect.right - timeWidth;

        // The panel starts under the name plus a medium gap, so a name that wraps to more lines
        // moves the whole panel down.
        bgRect.left = nameRect.left;
        bgRect.right = bgRect.left + contentWidth;
        bgRect.top = nameRect.bottom + ForegroundLayout.paddingMedium;
        bgRect.bottom = bgRect.top + bgHeight;

        // The image sits a medium gap inside the panel's top-left corner, which is why bgHeight
        // adds paddingMedium twice.
        imageRect.left = bgRect.left + ForegroundLayout.paddingMedium;
        imageRect.right = imageRect.left + imageWidth;
        imageRect.top = bgRect.top + ForegroundLayout.paddingMedium;
        imageRect.bottom = imageRect.top + imageHeight;

        // The title column starts a large gap right of the image and a medium gap below the
        // image's top.
        titleRect.left = imageRect.right + ForegroundLayout.paddingLarge;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.top = imageRect.top + ForegroundLayout.paddingMedium;
        titleRect.bottom = titleRect.top + titleHeight;

        line1Rect.left = titleRect.left;
        line1Rect.right = line1Rect.left + line1Width;
        line1Rect.top = titleRect.bottom;
        line1Rect.bottom = line1Rect.top + line1Height;

        // line2 stacks directly under line1 with no gap, so its position depends on the measured
        // heights of both the title and line1.
        line2Rect.left = titleRect.left;
        line2Rect.right = line2Rect.left + line2Width;
        line2Rect.top = line1Rect.bottom;
        line2Rect.bottom = line2Rect.top + line2Height;


        // The VIP badge shares the avatar's bottom-right corner and is drawn over it.
        vipRect.right = headRect.right;
        vipRect.left = vipRect.right - vipWidth;
        vipRect.bottom = headRect.bottom;
        vipRect.top = vipRect.bottom - vipHeight;
    }

    @Override
    public void measureChildren() {
        // The time is measured unconstrained first because the name width is what is left after
        // it; measuredWidth must already be current.
        padding = ForegroundLayout.paddingXXXLarge;
        headerSize = getResources().getDimensionPixelSize(com.book.fiction.R.dimen.feed_header_size);
        headerHeight = headerSize;

        timeView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        timeWidth = timeView.getMeasuredWidth();
        timeHeight = timeView.getMeasuredHeight();

        // The name takes what the avatar, the time and three paddings leave; e.g. measuredWidth
        // 1080, headerSize 120, timeWidth 150 and padding 40 give 1080 - 120 - 150 - 120 = 690.
        nameWidth = measuredWidth - headerSize - timeWidth - padding * 3;
        // Fixing the width and leaving the height unspecified lets long names wrap and report
        // their real height.
        nameView.measure(MeasureSpec.makeMeasureSpec(nameWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        nameHeight = nameView.getMeasuredHeight();

        imageWidth = getResources().getDimensionPixelSize(com.book.fiction.R.dimen.feed_post_width);
        // The image height is 6/5 of its width, multiplied before the integer division: a width of
        // 200 gives 240, and 201 gives 241 because 1206 / 5 truncates.
        imageHeight = imageWidth * 6 / 5;

        // Five paddings and the avatar are taken from the width; 1080 - 120 - 200 = 760 with the
        // numbers above.
        contentWidth = measuredWidth - headerSize - padding * 5;
        bgHeight = imageHeight + ForegroundLayout.paddingMedium * 2;

        // The title, line1 and line2 share this column; contentWidth 760, imageWidth 200,
        // paddingMedium 10 and paddingLarge 20 give 760 - 200 - 10 - 40 = 510.
        titleWidth = contentWidth - imageWidth - ForegroundLayout.paddingMedium - ForegroundLayout.paddingLarge * 2;
        titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleHeight = titleView.getMeasuredHeight();

        line1Width = titleWidth;
        line1View.measure(MeasureSpec.makeMeasureSpec(line1Width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        line1Height = line1View.getMeasuredHeight();

        line2Width = titleWidth;
        line2View.measure(MeasureSpec.makeMeasureSpec(line2Width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        line2Height = line2View.getMeasuredHeight();

        // The badge keeps its natural size, since its Rect is built from these measured values.
        vipTagView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        vipWidth = vipTagView.getMeasuredWidth();
        vipHeight = vipTagView.getMeasuredHeight();

        // The row height counts the outer padding twice, two large gaps, the name height and the
        // image height; the text heights in the column do not enter it.
        totalHeight = padding * 2 + ForegroundLayout.paddingLarge * 2 + nameHeight + imageHeight;
    }


    /**
     * Binds without an avatar listener, clearing one left by an earlier bind when the view is
     * reused.
     */
    public void bind(TidingItem feed) {
        bindWithListener(feed, null);
    }

    public void bindWithListener(TidingItem feed, OnClickListener headClick) {
        ImageLoader.display(feed.user.avatar, avatar, com.book.fiction.R.drawable.ic_user_default);
        ImageLoader.displayWithHandler(feed.contentObject.image, DefaultDisplayer.getInstance(), imageView, com.book.fiction.R.drawable.icon_post_default);

        // A null or empty nickname falls back to the account name; the name view shows that
        // string, a space, then the item's title.
        String nameString = TextUtils.isEmpty(feed.user.nickname)?feed.user.name:feed.user.nickname;
        nameView.setText(nameString + " " + feed.title);
        // Highlights the name shown, the nickname or its fallback.
        PrefsHelper.highlightText(getContext(), nameView, nameString, com.book.fiction.R.color.color_personal_center_feed_nickname_text);

        timeView.setText(PrefsHelper.formatTimeAgo(context, feed.createdAt));
        titleView.setText(feed.contentObject.title);
        line1View.setText(feed.contentObject.line1);
        line2View.setText(feed.contentObject.line2);
        // Tags let click handlers get the item from the row and the user from the avatar.
        setTag(feed);
        avatar.setTag(feed.user);
        avatar.setOnClickListener(headClick);

        // INVISIBLE hides the badge for non-VIP users while keeping it measured.
        vipTagView.setVisibility(feed.user.vip?VISIBLE:INVISIBLE);

        // Called after all content is set, because the text heights computed in measureChildren
        // change with it.
        requestFullLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Applies the Rects from layoutChildren to the children; those Rects must be filled before
        // this runs.
        avatar.layout(headRect.left, headRect.top, headRect.right, headRect.bottom);
        nameView.layout(nameRect.left, nameRect.top, nameRect.right, nameRect.bottom);
        timeView.layout(timeRect.left, timeRect.top, timeRect.right, timeRect.bottom);
        itemBgView.layout(bgRect.left, bgRect.top, bgRect.right, bgRect.bottom);
        imageView.layout(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
        titleView.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
        line1View.layout(line1Rect.left, line1Rect.top, line1Rect.right, line1Rect.bottom);
        line2View.layout(line2Rect.left, line2Rect.top, line2Rect.right, line2Rect.bottom);
        vipTagView.layout(vipRect.left, vipRect.top, vipRect.right, vipRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        // Every child is measured again with EXACTLY specs at the stored sizes, so each child's
        // measured size matches the bounds onLayout gives it.
        avatar.measure(MeasureSpec.makeMeasureSpec(headerSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
        nameView.measure(MeasureSpec.makeMeasureSpec(nameWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(nameHeight, MeasureSpec.EXACTLY));
        timeView.measure(MeasureSpec.makeMeasureSpec(timeWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(timeHeight, MeasureSpec.EXACTLY));
        itemBgView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bgHeight, MeasureSpec.EXACTLY));
        imageView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
        titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
        line1View.measure(MeasureSpec.makeMeasureSpec(line1Width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(line1Height, MeasureSpec.EXACTLY));
        line2View.measure(MeasureSpec.makeMeasureSpec(line2Width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(line2Height, MeasureSpec.EXACTLY));
        vipTagView.measure(MeasureSpec.makeMeasureSpec(vipWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(vipHeight, MeasureSpec.EXACTLY));

        // The height spec is ignored; the reported size is the stored width and totalHeight from
        // measureChildren.
        setMeasuredDimension(measuredWidth, totalHeight);
    }

}
