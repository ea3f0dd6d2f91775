/*
 * Bottom dock bar that places three DockBarItemView tabs side by side, with a one-pixel divider
 * line across the top. BaseLayout's hooks create and add the divider and the items, after setting
 * each item's id, text and selector icon, and then allocate the Rects. onMeasure measures each
 * item at its natural size and takes the bar width, bar height and item width from homeDock. It
 * then fills the Rects, which onLayout applies to the views. One shared listener receives the
 * clicks from all tabs.
 */
package com.sysato.comic.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.book.fiction.R;

public class MainDockBar extends BaseLayout {

    private DockBarItemView homeDock;
    private DockBarItemView bookCaseDock;
    private DockBarItemView personDock;

    private ImageView divider;

    /**
     * One Rect per slot, ordered from left to right.
     */
    private Rect[] itemRects;
    private Rect lineRect;

    private int lineWidth;
    private int lineHeight;
    private int itemWidth;
    private int itemHeight;

    public MainDockBar(Context context, AttributeSet set) {
        super(context, set);
    }

    private void setItemIcons() {
        homeDock.setIcon(R.drawable.dock_bar_home_selector);
        bookCaseDock.setIcon(R.drawable.dock_bar_book_case_selector);
        personDock.setIcon(R.drawable.dock_bar_person_selector);
    }

    private void setItemIds() {
        // generateViewId exists from API 17, but this branch starts at 18; older devices get fixed
        // resource ids instead.
        if (Build.VERSION.SDK_INT > 17) {
            homeDock.setId(View.generateViewId());
            bookCaseDock.setId(View.generateViewId());
            personDock.setId(View.generateViewId());
        } else {
            homeDock.setId(R.id.home_dock_bar_id);
            bookCaseDock.setId(R.id.book_case_dock_bar_id);
            personDock.setId(R.id.person_dock_bar_id);
        }
    }

    private void setItemTexts() {
        homeDock.setText(R.string.home_text);
        bookCaseDock.setText(R.string.book_case_text);
        personDock.setText(R.string.person_text);
    }

    /**
     * Each item reports its unconstrained size, but onMeasure reads only homeDock's results.
     */
    private void measureItems() {
        homeDock.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        bookCaseDock.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        personDock.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    private void addDivider(Context context) {
        divider = new ImageView(context);
        // The divider is added before the items, so it is the first child and is drawn beneath
        // them where they overlap.
        divider.setBackgroundColor(getResources().getColor(R.color.dock_bar_line_color));
        addView(divider);
    }

    /**
     * The divider spans the full bar width at one pixel high.
     */
    private void computeLineSize() {
        lineWidth = screenWidth;
        lineHeight = 1;
    }

    private void layoutItemRects() {
        for (int i = 0; i < 3; i++) {
            // For example, itemWidth 360 gives the slots 0-360, 360-720 and 720-1080, each
            // itemHeight tall.
            itemRects[i].left = i * itemWidth;
            itemRects[i].right = itemRects[i].left + itemWidth;
            itemRects[i].top = 0;
            itemRects[i].bottom = itemHeight;
        }
    }

    private void layoutLineRect() {
        lineRect.left = 0;
        lineRect.right = lineWidth;
        lineRect.top = 0;
        lineRect.bottom = lineHeight;
    }

    @Override
    public void initRects(Context context) {
        // Three slots, one for each tab.
        itemRects = new Rect[3];
        for (int i = 0; i < 3; i++) {
            itemRects[i] = new Rect();
        }

        lineRect = new Rect();
    }

    @Override
    public void initAttributes(Context context) {

    }

    @Override
    public void initViews(Context context) {
        setBackgroundColor(Color.WHITE);
        homeDock = new DockBarItemView(context);
        bookCaseDock = new DockBarItemView(context);
        personDock = new DockBarItemView(context);


        addDivider(context);

        setItemIds();
        setItemTexts();
        setItemIcons();

        addView(homeDock);
        addView(bookCaseDock);
        addView(personDock);
    }

    @Override
    public void initListeners(Context context) {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Slot order differs from child order: the book case tab takes the left slot, home the
        // middle and person the right.
        homeDock.layout(itemRects[1].left, itemRects[1].top, itemRects[1].right, itemRects[1].bottom);
        bookCaseDock.layout(itemRects[0].left, itemRects[0].top, itemRects[0].right, itemRects[0].bottom);
        personDock.layout(itemRects[2].left, itemRects[2].top, itemRects[2].right, itemRects[2].bottom);

        // Lays the divider into lineRect, which onMeasure filled; onLayout depends on onMeasure
        // having run first.
        divider.layout(lineRect.left, lineRect.top, lineRect.right, lineRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureItems();

        // Sizes come from homeDock's getters rather than from the parent's specs, so the parent's
        // limits are ignored, and the bar is exactly as tall as one item.
        screenWidth = homeDock.getScreenWidth();
        viewHeight = homeDock.getViewHeight();
        itemWidth = homeDock.getViewWidth();
        itemHeight = viewHeight;

        layoutItemRects();

        computeLineSize();
        divider.measure(MeasureSpec.makeMeasureSpec(lineWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lineHeight, MeasureSpec.EXACTLY));
        layoutLineRect();

        setMeasuredDimension(screenWidth, viewHeight);
    }

    public final DockBarItemView getHomeDock() {
        return homeDock;
    }

    public final DockBarItemView getPersonDock() {
        return personDock;
    }

    public final void setOnItemClick(final OnClickListener clickListener) {
        homeDock.setOnClickListener(clickListener);
        bookCaseDock.setOnClickListener(clickListener);
        personDock.setOnClickListener(clickListener);
    }

    public final DockBarItemView getBookCaseDockView() {
        return bookCaseDock;
    }

    /**
     * Returns personDock whenever neither of the first two tabs is selected, even if no tab is.
     */
    public View getSelectedView() {
        if (homeDock.isSelected()) {
            return homeDock;
        } else if (bookCaseDock.isSelected()) {
            return bookCaseDock;
        } else {
            return personDock;
        }
    }
}
