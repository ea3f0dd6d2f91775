/*
 * Shows the replies under a comment as a vertical stack of TextViews, plus a divider and a "more"
 * label. bindReplyItems clears the previous data, grows a pool of reply views to fit, fills them
 * with formatted text and tags, and creates one empty Rect per reply. onMeasure sizes every reply
 * at full width and stacks the Rects, and onLayout places the views into them. Folded mode shows
 * up to three replies, with the divider and more label below when there are more than three;
 * stretched mode shows every reply. Geometry is recomputed only while screenWidth or viewHeight is
 * zero, which clearReplies arranges by zeroing viewHeight.
 */
package com.sysato.comic.layouts.comment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;
import com.sysato.comic.models.comment.ApiCommentDetail;

import java.util.ArrayList;

public class CommentReplyItemView extends BaseLayout {

    private TextView moreView;

    private ImageView dividerView;

    /**
     * Pool of reply views. It grows in bindReplyItems but never shrinks, so it can hold more views
     * than the current reply count.
     */
    private ArrayList<TextView> replyViews = new ArrayList<>();

    /**
     * 每个ItemView的宽为父布局给定的宽，高为MeasureSpec.UNSPECIFIED度量所得值
     */
    private ArrayList<Integer> itemWidths = new ArrayList<>();

    /**
     * Measured heights, index-aligned with replyViews.
     */
    private ArrayList<Integer> itemHeights = new ArrayList<>();

    /**
     * One Rect per bound reply. Its size is the current reply count and gates both measuring and
     * layout.
     */
    private ArrayList<Rect> itemRects = new ArrayList<>();

    private Rect moreRect, dividerRect;

    /**
     * 文本字体大小
     */
    private int textSize;

    private int dividerWidth, dividerHeight;

    private int moreWidth, moreHeight;

    private int sidePadding, itemSpacing, itemVerticalPadding;

    /**
     * When false, only the first three replies are laid out.
     */
    private boolean stretch;

    public CommentReplyItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.color.gap_bg_color);
    }

    /**
     * Stacks an item flush left at the given top. Its width and height come from the lists filled
     * in onMeasure.
     */
    private void layoutItemRect(Rect rect, int index, int verticalOffset) {
        rect.left = 0;
        rect.right = rect.left + itemWidths.get(index);
        rect.top = verticalOffset;
        rect.bottom = rect.top + itemHeights.get(index);
    }

    /**
     * Null or empty nicknames become the literal "unknown". The color span covers the first
     * firstNicknameLength characters of the formatted string, which marks the first nickname only
     * while the string resource begins with it.
     */
    private SpannableString buildReplyText(String firstNickname, String secondNickname, String content) {
        if (TextUtils.isEmpty(firstNickname)) {
            firstNickname = "unknown";
        }
        if (TextUtils.isEmpty(secondNickname)) {
            secondNickname = "unknown";
        }
        int firstNicknameLength = firstNickname.length();
        SpannableString spannableString = new SpannableString(context.getResources().getString(R.string.comment_reply_content_text, firstNickname, secondNickname, content));
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_cyan_color)), 0, firstNicknameLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Zeroes the divider and more label sizes and Rects, so they measure and lay out as empty when
     * not shown.
     */
    private void resetRects() {
        moreWidth = moreHeight = 0;
        moreRect.left = moreRect.right = moreRect.top = moreRect.bottom = 0;

        dividerWidth = dividerHeight = 0;
        dividerRect.left = dividerRect.right = dividerRect.top = dividerRect.bottom = 0;
    }

    /**
     * 数据重新绑定前先清除所有数据，避免重复累计
     */
    private void clearReplies() {
        // Views are blanked, not removed, so the pool is reused. Zeroing viewHeight makes the next
        // onMeasure recompute everything.
        if (replyViews.size() > 0) {
            for (TextView textView : replyViews) {
                textView.setText("");
            }
        }
        itemWidths.clear();
        itemHeights.clear();
        itemRects.clear();
        viewHeight = 0;
    }

    @Override
    public void initListeners(Context context) {
        Resources res = context.getResources();
        itemSpacing = (int) res.getDimension(R.dimen.padding_middle);
        sidePadding = (int) res.getDimension(R.dimen.padding_x_large);
        itemVerticalPadding = (int) res.getDimension(R.dimen.padding_middle);
    }

    @Override
    public void initRects(Context context) {
        dividerRect = new Rect();
        moreRect = new Rect();
    }

    @Override
    public void initAttributes(Context context) {
        textSize = (int) getResources().getDimension(R.dimen.detail_comment_reply_content_text_size);
    }

    @Override
    public void initViews(Context context) {
        moreView = new TextView(context);
        addView(moreView);

        dividerView = new ImageView(context);
        dividerView.setBackgroundColor(context.getResources().getColor(R.color.divide_line_color));
        addView(dividerView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // With no bound replies nothing is placed. Only views that have a Rect are laid out;
        // surplus pooled views are skipped.
        if (itemRects.size() > 0) {
            int size = Math.min(replyViews.size(), itemRects.size());
            for (int i = 0; i < size; i++) {
                layoutView(replyViews.get(i), itemRects.get(i));
            }

            // The divider and more label are placed only when more than three replies are bound.
            // In stretched mode their Rects are zero.
            if (itemRects.size() > 3) {
                layoutView(dividerView, dividerRect);
                layoutView(moreView, moreRect);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (itemRects.size() > 0) {
            // Sizes and rects are computed only while width or height is still zero. Otherwise
            // the cached sizes are reused.
            if (screenWidth == 0 || viewHeight == 0) {
                screenWidth = MeasureSpec.getSize(widthMeasureSpec);
                // Every pooled view is measured and recorded, including surplus ones, so
                // itemWidths and itemHeights can be longer than itemRects. Only the first
                // itemRects.size() entries are read.
                for (TextView textView : replyViews) {
                    textView.measure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    int textViewHeight = textView.getMeasuredHeight();
                    itemWidths.add(screenWidth);
                    itemHeights.add(textViewHeight);
                }

                // This check uses the pool size. When three or fewer replies are bound, resetRects
                // later zeroes these values.
                if (replyViews.size() > 3) {
                    dividerWidth = screenWidth - (sidePadding << 1);
                    dividerHeight = 1;

                    measureUnspecified(moreView);
                    moreWidth = moreView.getMeasuredWidth();
                    moreHeight = moreView.getMeasuredHeight();
                }

                // Stacking starts one itemSpacing below the top, and items sit flush against each
                // other. Example: itemSpacing 10 and heights 50, 60, 40 give tops 10, 60, 120 and
                // a last bottom of 160.
                int verticalOffset = itemSpacing;
                // 显示折叠后的评论回复列表
                if (!stretch) {
                    int size = Math.min(itemRects.size(), 3);
                    for (int i = 0; i < size; i++) {
                        Rect rect = itemRects.get(i);
                        layoutItemRect(rect, i, verticalOffset);
                        verticalOffset = rect.bottom;
                    }

                    if (itemRects.size() > 3) {
                        dividerRect.left = sidePadding;
                        dividerRect.right = dividerRect.left + dividerWidth;
                        // The 1 px divider goes itemSpacing below the third reply. The more label
                        // is centered horizontally another itemSpacing below the divider.
                        dividerRect.top = itemRects.get(2).bottom + itemSpacing;
                        dividerRect.bottom = dividerRect.top + dividerHeight;

                        moreRect.left = (screenWidth - moreWidth) >> 1;
                        moreRect.right = moreRect.left + moreWidth;
                        moreRect.top = dividerRect.bottom + itemSpacing;
                        moreRect.bottom = moreRect.top + moreHeight;
                    } else {
                        resetRects();
                    }

                    Rect rect;
                    if (itemRects.size() > 3) {
                        rect = moreRect;
                    } else {
                        rect = itemRects.get(itemRects.size() - 1);
                    }
                    // The height ends one itemSpacing below the more label, or below the last
                    // reply when three or fewer are bound.
                    viewHeight = rect.bottom + itemSpacing;
                } else {
                    resetRects();
                    int size = itemRects.size();
                    for (int i = 0; i < size; i++) {
                        Rect rect = itemRects.get(i);
                        layoutItemRect(rect, i, verticalOffset);
                        verticalOffset = rect.bottom;
                    }
                    // In stretched mode every reply is stacked, and the height ends itemSpacing
                    // below the last one.
                    viewHeight = itemRects.get(itemRects.size() - 1).bottom + itemSpacing;
                }
            }

            // Runs on every pass, so the children stay at their cached sizes.
            measureView(moreView, moreWidth, moreHeight);
            measureView(dividerView, dividerWidth, dividerHeight);
            int size = itemRects.size();
            for (int i = 0; i < size; i++) {
                measureView(replyViews.get(i), itemWidths.get(i), itemHeights.get(i));
            }
        }

        // With no replies bound, viewHeight stays zero after clearReplies, so the block takes no
        // height.
        setMeasuredDimension(screenWidth, viewHeight);
    }

    public void bindReplyItems(ApiCommentDetail.ReplyItem[] replyItems, int position) {
        // Clearing first keeps earlier item sizes from piling up in the lists.
        clearReplies();
        if (replyItems != null && replyItems.length > 0) {
            // Only the shortfall is created. New views get the reply text size, color, selector
            // background and padding, and are added both to the pool and to this layout.
            if (replyItems.length > replyViews.size()) {
                int diff = replyItems.length - replyViews.size();
                for (int i = 0; i < diff; i++) {
                    TextView itemView = new TextView(context);
                    itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    itemView.setTextColor(getResources().getColor(R.color.text_black_color));
                    itemView.setBackgroundResource(R.drawable.comment_detail_reply_bg_selector);
                    itemView.setPadding(sidePadding, itemVerticalPadding, sidePadding, itemVerticalPadding);
                    replyViews.add(itemView);
                    addView(itemView);
                }
            }

            int size = replyItems.length;

            for (int i = 0; i < size; i++) {
                Rect rect = new Rect();
                itemRects.add(rect);
            }

            for (int i = 0; i < size; i++) {
                // The tags use the same two keys as the comment row's reply label: the reply item
                // and the comment's list position.
                replyViews.get(i).setTag(R.id.comment_reply_first_tag_index, replyItems[i]);
                replyViews.get(i).setTag(R.id.comment_reply_second_tag_index, position);
                replyViews.get(i).setText(buildReplyText(replyItems[i].nickname, replyItems[i].beReplyNickname, replyItems[i].content));
            }

            if (replyItems.length > 3) {
                // The more label shows how many replies are hidden. Five replies give 2.
                moreView.setText(context.getResources().getString(R.string.comment_more_text, replyItems.length - 3));
            }
        }
    }

    public void setMoreClickListener(View.OnClickListener clickListener) {
        moreView.setOnClickListener(clickListener);
    }

    /**
     * The comment position is stored as the more label's view id.
     */
    public void setMorePosition(int position) {
        moreView.setId(position);
    }

    /**
     * Only views already in the pool get the listener. Views created by a later bindReplyItems
     * call are added without one.
     */
    public void setReplyItemClickListener(View.OnClickListener clickListener) {
        if (replyViews != null) {
            for (TextView textView : replyViews) {
                textView.setOnClickListener(clickListener);
            }
        }
    }

    /**
     * Read only when onMeasure recomputes, that is after clearReplies or while the sizes are still
     * zero.
     */
    public void setStretch(boolean stretch) {
        this.stretch = stretch;
    }
}
