/*
 * Shows one message row from another user: a round avatar, nickname, relative time, message text
 * with a number-and-marker run colored green, and an optional comic card below the text. setData
 * fills the children, sets the card VISIBLE or GONE, and calls resetLayout last. onMeasure sizes
 * each child, derives the row height from the avatar, text and visible card, and fills five Rects
 * through layoutRects; onLayout then places the children at those Rects. The dimensions, Rects and
 * child views set in the init hooks must exist before the first measure pass.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;
import com.sysato.comic.models.OtherMessageResult;

import app.selection.AppUtils;
import app.image.CircleTransform;
import app.image.ImageLoader;

/**
 * 他人消息的列表项
 */
public class OtherMessageItemView extends BaseLayout {

    private ImageView headImage;
    private TextView contentView;
    private TextView timeView;
    private OtherMessageItemTrendView cartoonView;

    private TextView nameView;
    /**
     * 间隔
     */
    private int padding;
    /**
     * Each Rect is refilled on every onMeasure and read in onLayout, in coordinates relative to
     * this view.
     */
    private Rect headRect;
    private Rect timeRect;
    private Rect nameRect;
    private Rect contentRect;
    private Rect cartoonRect;
    private int headWidth;
    private int headHeight;
    private int timeWidth;
    private int timeHeight;
    private int nameWidth;
    private int nameHeight;
    private int contentWidth;
    private int contentHeight;
    private int cartoonWidth;
    private int cartoonHeight;

    public OtherMessageItemView(Context context) {
        this(context, null);
    }

    public OtherMessageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs the sizes stored by onMeasure. Name, time, content and card share one left edge half a
     * padding right of the avatar; for padding 30 and headWidth 60 that edge is 30 + 60 + 15 =
     * 105. Content starts at the avatar's bottom.
     */
    private void layoutRects() {

        headRect.top = padding;
        headRect.left = padding;
        headRect.right = headRect.left + headWidth;
        headRect.bottom = headRect.top + headHeight;

        nameRect.top = padding;
        nameRect.left = headRect.right + padding / 2;
        nameRect.right = nameRect.left + nameWidth;
        nameRect.bottom = nameRect.top + nameHeight;

        timeRect.top = nameRect.bottom;
        timeRect.left = nameRect.left;
        timeRect.right = timeRect.left + timeWidth;
        timeRect.bottom = timeRect.top + timeHeight;


        contentRect.top = headRect.bottom;
        contentRect.left = nameRect.left;
        contentRect.right = contentRect.left + contentWidth;
        contentRect.bottom = contentRect.top + contentHeight;

        if (cartoonView.getVisibility() == VISIBLE) {
            cartoonRect.top = contentRect.bottom;
            cartoonRect.left = nameRect.left;
            cartoonRect.right = cartoonRect.left + cartoonWidth;
            cartoonRect.bottom = cartoonRect.top + cartoonHeight;
        } else {
            // A hidden card gets an empty rect, so onLayout still has coordinates for it.
            cartoonRect.top = cartoonRect.left = cartoonRect.right = cartoonRect.bottom = 0;
        }
    }

    /**
     * Walks left from start - 1 over digits and returns the index of the first digit of that run.
     * For "ab12c" and start 4 it passes '2' and '1', stops at 'b' and returns 2. If every char
     * before start is a digit it returns 0, and a start of 0 or below comes back unchanged.
     */
    private int findNumberStart(int start, String value) {
        char[] chars = value.toCharArray();
        for (int i = start - 1; i >= 0; i--) {
            if (chars[i] < '0' || chars[i] > '9') {
                return i + 1;
            }
        }
        return start > 0 ? 0 : start;
    }

    /**
     * With the first marker, the span ends at its index + 2. With a fallback marker, it ends at
     * index + 7 and the digit search skips the one char just before the marker. If no marker is
     * found, or a fallback marker sits at index 0, start becomes negative and no span is set.
     */
    private SpannableString buildHighlightedText(String value) {

        int endStart = value.indexOf(getResources().getString(R.string.income_expense_record_mili));
        int endStop = endStart + 1;
        int start;
        if (endStart == -1) {
            endStart = value.indexOf(getResources().getString(R.string.income_expense_record_vip));
            if (endStart == -1) {
                endStart = value.indexOf(getResources().getString(R.string.income_expense_record_VIP));
            }
            endStop = endStart + 6;
            start = findNumberStart(endStart - 1, value);
        } else {
            start = findNumberStart(endStart, value);
        }

        SpannableString spannableString = new SpannableString(value);

        //颜色标识
        if (start >= 0) {
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green)), start, endStop + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    @Override
    public void initListeners(Context context) {
        // Only dimensions are loaded here. Each is cast to int, dropping any fraction of a pixel.
        padding = (int) getResources().getDimension(R.dimen.padding_xx_large);

        headWidth = (int) getResources().getDimension(R.dimen.income_expense_head_img_width);
        headHeight = (int) getResources().getDimension(R.dimen.income_expense_head_img_height);
    }

    @Override
    public void initRects(Context context) {
        headRect = new Rect();
        nameRect = new Rect();
        timeRect = new Rect();
        contentRect = new Rect();
        cartoonRect = new Rect();
    }

    @Override
    public void initAttributes(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // screenWidth is the full display width, which onMeasure uses as the row's width.
        screenWidth = outMetrics.widthPixels;
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.other_message_item_view, this);
        headImage = (ImageView) findViewById(R.id.user_head_img);
        nameView = (TextView) findViewById(R.id.user_name);
        timeView = (TextView) findViewById(R.id.message_time);
        contentView = (TextView) findViewById(R.id.message_content);
        cartoonView = (OtherMessageItemTrendView) findViewById(R.id.message_cartoon);
        headImage.setImageResource(R.drawable.person_login_default_head);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutView(headImage, headRect);
        layoutView(nameView, nameRect);
        layoutView(timeView, timeRect);
        layoutView(contentView, contentRect);
        layoutView(cartoonView, cartoonRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming specs are ignored. Width is always screenWidth, and height is summed below.
        measureView(headImage, headWidth, headHeight);
        measureUnspecified(nameView);
        nameWidth = nameView.getMeasuredWidth();
        nameHeight = nameView.getMeasuredHeight();
        measureUnspecified(timeView);
        timeWidth = timeView.getMeasuredWidth();
        timeHeight = timeView.getMeasuredHeight();
        //内容宽度固定，高度随文字换行而定
        contentWidth = screenWidth - headWidth - (padding * 3);
        // The content width subtracts the avatar and three paddings; for screen 1080, head 120 and
        // padding 30 it is 870. Height is unbounded, so the text wraps onto as many lines as it
        // needs.
        contentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        contentHeight = contentView.getMeasuredHeight();

        cartoonWidth = contentWidth;
        // The card is measured even when GONE, but its height counts only when it is VISIBLE.
        cartoonView.measure(MeasureSpec.makeMeasureSpec(cartoonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        cartoonHeight = cartoonView.getMeasuredHeight();

        if (cartoonView.getVisibility() == VISIBLE) {
            // For head 120, content 200, card 300 and padding 30, the row is 120 + 200 + 300 + 60
            // = 680.
            viewHeight = headHeight + contentHeight + cartoonHeight + padding * 2;
        } else {
            viewHeight = headHeight + contentHeight + padding * 2;
        }
        layoutRects();

        setMeasuredDimension(screenWidth, viewHeight);
    }

    public void setData(OtherMessageResult.OtherMessageData result) {
        nameView.setText(result.nickname);
        ImageLoader.displayWithProcessor(result.image, CircleTransform.getInstance(context), headImage, R.drawable.person_head_image_none);
        // An empty or null message clears the content text.
        if (!TextUtils.isEmpty(result.message)) {
            String content = result.message;
            contentView.setText(buildHighlightedText(content));
        } else {
            contentView.setText("");
        }
        timeView.setText(AppUtils.formatTimeAgo(context, result.createdAt));
        // Card fields are set only when a cartoon is present. Otherwise the card is hidden and
        // keeps its earlier values.
        if (result.cartoon != null) {
            cartoonView.setVisibility(VISIBLE);
            cartoonView.setTitle(result.cartoon.title);
            cartoonView.setSubTitle(result.cartoon.episodeTitle);
            cartoonView.setImage(result.cartoon.image);
            cartoonView.setLikeNum(String.valueOf(result.cartoon.likeCount));
            cartoonView.setCommentNum(String.valueOf(result.cartoon.commentCount));
        } else {
            cartoonView.setVisibility(GONE);
        }
        // Called after the texts and the card's visibility are set, because onMeasure reads that
        // visibility.
        resetLayout();
    }

}
