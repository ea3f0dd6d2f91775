/*
 * Shows a fixed-size entrance badge with a ripple-backed avatar and a title that overlaps the
 * avatar's lower edge. All sizes scale from a 720-pixel reference on the screen's shorter side.
 * The view is 180 units wide, with a 150-unit ripple inset 15 units on each side, so the ripple is
 * centred. onMeasure computes the child rectangles and onLayout applies them, so layout depends on
 * measurement having run first. The view stays invisible until setData fills the title and avatar
 * and attaches a click handler that passes the same result to the listener.
 */
package com.bravovio.ad.media;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.image.ImageLoader;

import com.bravovio.ad.AdDrawables;
import com.bravovio.ad.AdEntranceViewIds;
import com.bravovio.ad.DrawableResIds;
import com.bravovio.ad.LayoutResIds;
import com.bravovio.ad.modules.ApiIpEntranceResult;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 节目专属入口广告展示容器。
 *
 */
public class AdIpEntranceView extends ViewGroup {

    // 头像
    public CircleImageView avatar;
    // 节目名
    public TextView title;
    // 呼吸灯
    public RippleBackground ripple;

    /**
     * Both rectangles are filled by measureLayout during onMeasure and only read in onLayout.
     */
    private Rect avatarRect = new Rect();
    private Rect titleRect = new Rect();
    private EntranceClickListener listener;

    /**
     * The shorter screen side in pixels, so the badge is the same size in portrait and landscape.
     */
    private int screenSize;
    private int layoutWidth;
    private int layoutHeight;
    private int contentWidth, contentHeight;
    private int rippleSize;

    /**
     * 专属入口展示的view全局监听器
     */
    public interface EntranceClickListener {
        void onEntranceClick(final ApiIpEntranceResult result);
    }

    public AdIpEntranceView(Context context) {
        this(context, null);
    }

    public AdIpEntranceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdIpEntranceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The inflated children are attached directly to this view group, and the lookups below
        // find them there.
        LayoutInflater.from(context).inflate(LayoutResIds.ipEntranceLayout, this);
        ripple = (RippleBackground) findViewById(AdEntranceViewIds.rippleBackground);
        title = (TextView) findViewById(AdEntranceViewIds.title);
        avatar = (CircleImageView) findViewById(AdEntranceViewIds.avatar);
        // Kept hidden until setData supplies content.
        setVisibility(INVISIBLE);
    }

    private void measureLayout() {
        // The title's top is raised by this many pixels so that it overlaps the avatar.
        int offset = getResources().getDimensionPixelSize(DrawableResIds.avatarTitleOverlap);// 头像与文字重叠

        // For a short side of 1080 this gives a width of 270, a ripple of 225 and an inset of 22,
        // so avatarRect is (22, 22, 247, 247).
        layoutWidth = screenSize * 180 / 720;

        measureView(title);
        contentWidth = title.getMeasuredWidth();
        contentHeight = title.getMeasuredHeight();
        // A title wider than the badge is clamped to it, then measured at exactly that width in
        // onMeasure.
        if (contentWidth > layoutWidth) contentWidth = layoutWidth;
        // The height covers the top inset, the ripple and the title, minus the overlap: 15 + 150
        // of the 180-unit width, plus the title height, minus offset.
        layoutHeight = layoutWidth + contentHeight - offset;

        rippleSize =  screenSize * 150 / 720;
        avatarRect.left = screenSize * 15 / 720;
        avatarRect.top = screenSize * 15 / 720;

        avatarRect.right  = avatarRect.left + rippleSize;
        avatarRect.bottom = avatarRect.top + rippleSize;

        // The ripple's bottom edge, from which the title is placed offset pixels higher.
        int centerY = avatarRect.bottom;
        // Centres the title horizontally within the badge width.
        titleRect.left = (layoutWidth - contentWidth) / 2;
        titleRect.top = centerY - offset;

        titleRect.right  = titleRect.left + contentWidth;
        titleRect.bottom = titleRect.top  + contentHeight;
    }

    public static void layoutView(View view, Rect rect) {
        view.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    protected static void measureView(View view) {
        view.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
    }

    private static void measureExactly(View view, int width, int height) {
        view.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the ripple and the title are placed here. The avatar is not given bounds by this
        // method.
        layoutView(ripple, avatarRect);
        layoutView(title,  titleRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenSize = Math.min(dm.widthPixels, dm.heightPixels);// 取屏幕短边
        measureLayout();

        measureExactly(title, contentWidth, contentHeight);
        measureExactly(ripple, rippleSize, rippleSize);

        // The given measure specs are ignored, and the badge always takes its computed size.
        setMeasuredDimension(layoutWidth, layoutHeight);
    }

    public void setData(final ApiIpEntranceResult result) {
        setVisibility(VISIBLE);

        // result.entrance is read without a null check, so it must be present.
        title.setText(result.entrance.title);
        ImageLoader.display(result.entrance.imageUrl, avatar, AdDrawables.avatarPlaceholder);

        // The click handler captures this result, and a later setData replaces it. The listener is
        // read at click time, so setListener may come before or after.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEntranceClick(result);
                }
            }
        });
    }

    public void setListener(EntranceClickListener listener) {
        this.listener = listener;
    }

}
