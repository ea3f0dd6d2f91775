/*
 * Draws one episode row of a book's episode list: a title with a date under it, an optional
 * history marker after the title, and on the right a pay badge, a new label and a lock-time text,
 * all placed by hand. bindEpisode, setPayView, setPaid and setHistoryVisible set the flags
 * isLocked, isPurchased and riceCount and the children's visibility. getState folds those flags
 * into one state code. onMeasure turns that code into child sizes and precomputed Rects, and
 * onLayout only places each child in its Rect. Sizes and Rects are recalculated only while
 * viewWidth or viewHeight is zero.
 */
package com.sysato.comic.apps.book.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.comic.R;
import com.sysato.comic.helper.ClickableTextHelper;
import com.sysato.comic.layouts.BaseLayoutView;
import com.sysato.comic.models.ComicDetailEpisodesResult;

public class BookDetailEpisodeItemView extends BaseLayoutView {

    /**
     * Set by bindEpisode when both hasPaid and isOpern are true; together with isPurchased and
     * riceCount it picks the state code that getState returns.
     */
    private boolean isLocked = false;
    private boolean isPurchased = false;
    /**
     * Price from the episode's payInfo, 0 when there is none; zero versus non-zero splits the free
     * and priced states in getState.
     */
    private int riceCount = 0;
    private int paddingLarge;
    private int horizontalPadding;
    /**
     * Used as a horizontal gap around the new label and the pay badge, not as a top padding.
     */
    private int switchPaddingTop;

    private TextView titleView;
    private TextView newView;// 更新了哪几话
    private ImageView historyIcon;// 该章曾经阅读过
    private TextView payView;// 付费
    private TextView dateView;
    private ImageView dividingLine;
    // 信息进行锁定
    private TextView lockTimeView;

    // widths
    private int newWidth;
    private int payWidth;
    private int dateWidth;
    private int historyWidth;
    private int dividerWidth;
    private int titleWidth;
    private int lockTimeWidth;

    // height
    private int newHeight;
    private int payHeight;
    private int dateHeight;
    private int historyHeight;
    private int dividerHeight;
    private int titleHeight;
    private int lockTimeHeight;

    // rects
    private Rect titleRect;// 标题
    private Rect newRect;// 更新了哪几话
    private Rect historyRect;// 该章曾经阅读过
    private Rect payRect;// 付费图标
    private Rect dateRect;// 时间
    private Rect dividerRect;// 结尾分界线
    private Rect lockTimeRect;// 信息进行锁定

    public BookDetailEpisodeItemView(Context context) {
        this(context, null);
    }

    public BookDetailEpisodeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.list_item_selector);
    }

    /**
     * Fills the title and date and uses episode.id as the view id when no is -1, otherwise no. It
     * stores the episode as the tag and resets price and purchase state to free and unpurchased,
     * so pay details come only from a later setPayView call.
     */
    public void bindEpisode(ComicDetailEpisodesResult.ComicEpisode episode, int no, boolean hasPaid, boolean isOpern, OnClickListener listener) {
        this.setVisibility(View.VISIBLE);
        titleView.setText(episode.title);
        if (hasPaid && isOpern) {
            isLocked = true;
        } else {
            isLocked = false;
        }
        dateView.setText(ClickableTextHelper.formatDate(episode.updateTime));
        setId(no == -1 ? episode.id : no);
        setTag(episode);
        setOnClickListener(listener);
        lockTimeView.setText("");
        riceCount = 0;
        isPurchased = false;
        refreshLayout();
    }

    /**
     * Reads price, paid flag and lockTime from payInfo, and treats a missing payInfo as free,
     * unpaid and without lock time. It changes only the pay badge and the lock-time visibility and
     * does not call refreshLayout itself.
     */
    public void setPayView(ComicDetailEpisodesResult.ComicEpisode episode) {
        riceCount = episode.payInfo == null ? 0 : episode.payInfo.price;
        isPurchased = episode.payInfo != null && episode.payInfo.hasPaid;
        boolean isShowLockTime = episode.payInfo != null && episode.payInfo.lockTime > 0;
        lockTimeView.setVisibility(isShowLockTime ? View.VISIBLE : View.GONE);

        if (isPurchased) {
            // Empty text makes measurePayView size the badge as a square of its measured height,
            // so the drawable shows as an icon.
            payView.setText("");
            if (isShowLockTime) {
                payView.setBackgroundResource(R.drawable.detail_episode_item_unlock);
            } else {
                payView.setBackgroundResource(R.drawable.has_paid);
            }
        } else {
            // Unpaid episodes show the price formatted into the rice string on a red background,
            // and this includes a price of 0.
            payView.setText(getResources().getString(R.string.rice, riceCount));
            payView.setBackgroundResource(R.drawable.book_episode_item_red_bg);
        }
    }

    /**
     * Marks the episode as bought: paid icon, lock time hidden, then a layout refresh so the badge
     * is sized as a square icon.
     */
    public void setPaid() {
        isPurchased = true;
        payView.setText("");
        payView.setBackgroundResource(R.drawable.has_paid);
        lockTimeView.setVisibility(View.GONE);
        refreshLayout();
    }

    public void setDateTime(long date) {
        if (date != 0L) {
            dateView.setText(ClickableTextHelper.formatDate(date));
            dateView.setVisibility(View.VISIBLE);
        } else {
            // A zero date hides the text with INVISIBLE, so the date keeps its space.
            dateView.setVisibility(View.INVISIBLE);
        }
    }

    public void setHasRead(boolean hasRead) {
        if (hasRead) {
            titleView.setTextColor(getResources().getColor(R.color.gray_text_color));
        } else {
            titleView.setTextColor(getResources().getColor(R.color.black));
        }
    }

    public void setHistoryVisible(boolean visible) {
        // INVISIBLE makes isShown false, so measureHistoryIcon gives the marker a width of 0 and
        // it takes no space after the title.
        historyIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        refreshLayout();
    }

    public void hideDividingLine() {
        dividingLine.setVisibility(View.GONE);
    }

    public void showDividingLine() {
        dividingLine.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the lock-time text, filled with lockTime through the detail_unlock_text string,
     * whatever the pay state is.
     */
    public void setLockTime(int lockTime) {
        lockTimeView.setVisibility(View.VISIBLE);
        lockTimeView.setText(getResources().getString(R.string.detail_unlock_text, lockTime));
    }

    @Override
    public void initDimens(Context context) {
        Resources resources = context.getResources();
        paddingLarge = (int) resources.getDimension(R.dimen.padding_xxx_large);
        horizontalPadding = paddingLarge;
        switchPaddingTop = (int) resources.getDimension(R.dimen.detail_switch_slider_padding_top);
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.activity_detail_book_episode_item_layout, this);
        titleView = (TextView) this.findViewById(R.id.detail_book_episode_title_view);
        titleView.setSelected(true);
        historyIcon = (ImageView) this.findViewById(R.id.detail_book_history_location);
        newView = (TextView) this.findViewById(R.id.detail_book_episode_new_view);
        payView = (TextView) this.findViewById(R.id.detail_book_episode_pay_view);
        dateView = (TextView) this.findViewById(R.id.detail_book_episode_date_view);
        dividingLine = (ImageView) this.findViewById(R.id.detail_book_dividing_end_line_view);
        lockTimeView = (TextView) this.findViewById(R.id.detail_book_episode_lock_time_view);
    }

    @Override
    public void initListeners(Context context) {
    }

    @Override
    public void initRects(Context context) {
        titleRect = new Rect();
        newRect = new Rect();
        payRect = new Rect();
        historyRect = new Rect();
        dateRect = new Rect();
        dividerRect = new Rect();
        lockTimeRect = new Rect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children go into the Rects computed in onMeasure; the bounds passed in are not used.
        layoutView(titleView, titleRect);
        layoutView(dateView, dateRect);
        layoutView(dividingLine, dividerRect);
        layoutView(historyIcon, historyRect);
        layoutView(lockTimeView, lockTimeRect);
        layoutView(newView, newRect);
        layoutView(payView, payRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes and Rects are computed only while viewWidth or viewHeight is zero; later passes
        // reuse them and only re-measure the children to the stored sizes.
        if (viewWidth == 0 || viewHeight == 0) {
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Order matters: the new and pay widths must exist before measureTitleView subtracts
            // them, titleHeight before measureHistoryIcon and the row height, and viewHeight
            // before layoutTitleRect.
            measureNewView();
            measurePayView();
            measureTitleView();
            measureHistoryIcon();
            measureDateView();
            setupDividerSize();
            measureLockTimeView();
            // Row height is three title heights, e.g. a 40 px title gives a 120 px row.
            viewHeight = titleHeight * 75 / 25;
            // titleRect goes first because the pay, new, history and date Rects are placed from
            // it, and payRect goes before newRect, which ends at payRect.left.
            layoutTitleRect();
            layoutPayRect();
            layoutNewRect();
            layoutHistoryRect();
            layoutDateRect();
            layoutDividerRect();
            layoutLockTimeRect();
        }

        // Each child is measured exactly to its computed size, so a child sized 0 collapses even
        // while visible.
        measureViewExactly(titleView, titleWidth, titleHeight);
        measureViewExactly(dateView, dateWidth, dateHeight);
        measureViewExactly(historyIcon, historyWidth, historyHeight);
        measureViewExactly(dividingLine, dividerWidth, dividerHeight);
        measureViewExactly(lockTimeView, lockTimeWidth, lockTimeHeight);
        measureViewExactly(newView, newWidth, newHeight);
        measureViewExactly(payView, payWidth, payHeight);

        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * 2: purchased; 0/3: locked, free or priced; 4/1: not locked, free or priced
     */
    private int getState() {
        if (isPurchased) {
            return 2;
        } else {
            if (isLocked) {
                if (riceCount == 0) {
                    return 0;
                } else {
                    return 3;
                }
            } else {
                if (riceCount == 0) {
                    return 4;
                } else {
                    return 1;
                }
            }
        }
    }

    private void measureNewView() {
        measureView(newView);
        // The new label takes space only in the locked states 0 and 3; otherwise it is sized 0 by
        // 0.
        if (getState() == 0 || getState() == 3) {
            newWidth = newView.getMeasuredWidth();
            newHeight = newView.getMeasuredHeight();
        } else {
            newWidth = 0;
            newHeight = 0;
        }
    }

    private void measurePayView() {
        measureView(payView);
        // The pay badge takes space when purchased or priced (states 2, 3 and 1); free episodes,
        // locked or not, get no badge.
        if (getState() == 2 || getState() == 3 || getState() == 1) {
            payWidth = payView.getMeasuredWidth();
            payHeight = payView.getMeasuredHeight();
            // Empty text means the icon drawable is showing, so the badge becomes a square, e.g.
            // 36 by 36 for a 36 px tall measurement.
            if (TextUtils.isEmpty(payView.getText())) {
                payWidth = payHeight;
            }
        } else {
            payWidth = 0;
            payHeight = 0;
        }
    }

    private void measureTitleView() {
        measureView(titleView);
        titleHeight = titleView.getMeasuredHeight();
        titleWidth = titleView.getMeasuredWidth();
        // The width cap is the row width minus the new label, the badge and both side paddings.
        // One switchPaddingTop gap is also removed for states 0, 1 and 2, and two for state 3. For
        // example, state 1 with a 1080 px row, a 100 px badge, 48 px padding and a 20 px gap gives
        // 1080 - 0 - 100 - 96 - 20 = 864 px. Only a longer title is cut to this width.
        int wm = viewWidth - newWidth - payWidth - 2 * horizontalPadding;
        if (getState() == 0 || getState() == 2 || getState() == 1) {
            wm -= 1 * switchPaddingTop;
        } else if (getState() == 3) {
            wm -= 2 * switchPaddingTop;
        }
        if (titleWidth > wm) {
            titleWidth = wm;
        }
    }

    private void measureHistoryIcon() {
        // isShown is false for an INVISIBLE or detached icon, which then gets no space; a shown
        // icon is a box one title height wide and half a title height tall.
        if (historyIcon.isShown()) {
            historyWidth = titleHeight;
            historyHeight = titleHeight / 2;
        } else {
            historyWidth = 0;
            historyHeight = 0;
        }
    }

    private void measureDateView() {
        measureView(dateView);
        dateWidth = dateView.getMeasuredWidth();
        dateHeight = dateView.getMeasuredHeight();
    }

    private void setupDividerSize() {
        dividerWidth = viewWidth;
        // The divider is a one-pixel line across the full row width.
        dividerHeight = 1;
    }

    private void measureLockTimeView() {
        measureView(lockTimeView);
        lockTimeWidth = lockTimeView.getMeasuredWidth();
        lockTimeHeight = lockTimeView.getMeasuredHeight();
    }

    private void layoutTitleRect() {
        titleRect.left = horizontalPadding;
        titleRect.right = titleRect.left + titleWidth;
        // Centres the title-plus-date block vertically, e.g. a 120 row, 40 title and 30 date give
        // a top of 25, the title to 65 and the date from 65 to 95.
        titleRect.top = (viewHeight - titleHeight - dateHeight) / 2;
        titleRect.bottom = titleRect.top + titleHeight;
    }

    private void layoutPayRect() {
        payRect.right = viewWidth - horizontalPadding;
        payRect.left = payRect.right - payWidth;
        // Centred vertically on the title line, with the badge flush against the right padding.
        payRect.top = titleRect.top + (titleHeight - payHeight) / 2;
        payRect.bottom = payRect.top + payHeight;
    }

    private void layoutNewRect() {
        // When the pay badge is present (states 2, 1 and 3), the new label ends one
        // switchPaddingTop left of it; in state 0 it ends at the right padding.
        int right = getState() == 2 || getState() == 1 || getState() == 3 ? switchPaddingTop : 0;
        newRect.right = payRect.left - right;
        newRect.left = newRect.right - newWidth;
        newRect.top = titleRect.top + (titleHeight - newHeight) / 2;
        newRect.bottom = newRect.top + newHeight;
    }

    private void layoutHistoryRect() {
        historyRect.left = titleRect.right;
        historyRect.right = historyRect.left + historyWidth;
        // Placed a quarter title height down with half its height, so the marker is centred on the
        // title line, just right of the title's width.
        historyRect.top = titleRect.top + titleHeight / 4;
        historyRect.bottom = historyRect.top + historyHeight;
    }

    private void layoutDateRect() {
        dateRect.left = horizontalPadding;
        dateRect.right = dateRect.left + dateWidth;
        // The date starts exactly at the title's bottom, on the left padding.
        dateRect.top = titleRect.bottom;
        dateRect.bottom = dateRect.top + dateHeight;
    }

    private void layoutDividerRect() {
        dividerRect.left = 0;
        dividerRect.right = dividerRect.left + dividerWidth;
        // Anchored to the row's bottom edge.
        dividerRect.bottom = viewHeight;
        dividerRect.top = dividerRect.bottom - dividerHeight;
    }

    private void layoutLockTimeRect() {
        // The lock time shares the date's line and is right-aligned to the same edge as the pay
        // badge.
        lockTimeRect.right = viewWidth - horizontalPadding;
        lockTimeRect.left = lockTimeRect.right - lockTimeWidth;
        lockTimeRect.top = titleRect.bottom;
        lockTimeRect.bottom = lockTimeRect.top + lockTimeHeight;
    }
}
