/*
 * Builds a full-screen account panel. A centred background card holds a title, round avatar, name
 * and subtitle stacked from its top, an AccountListLayout anchored to its bottom, and a button
 * straddling its bottom edge; two TvStationAuthorizeItem entries sit in the screen's lower-right
 * corner. Every size and gap is a fraction of the display size read at construction. onMeasure
 * fills the size fields through measureViews and then measures each child exactly to them, and
 * onLayout turns those fields into rects. D-pad keys move a single selected state between the
 * button and the two station items, and Enter clicks whichever one is current.
 */
package com.bravovio.account.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravovio.account.AccountDrawables;
import com.bravovio.account.AccountStrings;

import de.hdodenhof.circleimageview.CircleImageView;

public class AccountMainLayout extends ViewGroup {

    /**
     * Display size read once in setupViews; it also becomes this view's measured size, so centring
     * against screenWidth centres within this view.
     */
    private int screenWidth;
    private int screenHeight;

    private Rect backgroundRect;
    private Rect titleRect;
    private Rect avatarRect;
    private Rect nameRect;
    private Rect subtitleRect;
    private Rect listRect;
    private Rect buttonRect;
    private Rect leftStationRect;
    private Rect rightStationRect;

    private int backgroundWidth;
    private int backgroundHeight;
    private int titleWidth;
    private int titleHeight;
    private int avatarWidth;
    private int avatarHeight;
    private int nameWidth;
    private int nameHeight;
    private int subtitleWidth;
    private int subtitleHeight;
    private int listWidth;
    private int listHeight;
    private int buttonWidth;
    private int buttonHeight;
    private int leftStationWidth;
    private int leftStationHeight;
    private int rightStationWidth;
    private int rightStationHeight;

    private int titleTopMargin;
    private int itemGap;
    private int listBottomOffset;
    private int sideMargin;
    private int bottomMargin;
    private int stationBottomMargin;

    public View backgroundView;
    public TextView titleView;
    public CircleImageView avatarView;
    public TextView nameView;
    public TextView subtitleView;
    public AccountListLayout listLayout;
    public TextView buttonView;
    public TvStationAuthorizeItem leftStationItem;
    public TvStationAuthorizeItem rightStationItem;

    /**
     * The view that Enter or D-pad center clicks; it is set only through setCurrentView.
     */
    private View currentView;

    public AccountMainLayout(Context context) {
        this(context, null);
    }

    public AccountMainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
        initRects();
    }

    private void setupViews(Context context) {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        setBackgroundColor(0xff000000);

        backgroundView = new View(context);
        backgroundView.setBackgroundResource(AccountDrawables.mainPanelBackground);
        addView(backgroundView);
        titleView = new TextView(context);
        titleView.setIncludeFontPadding(false);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * screenHeight / 1080);
        titleView.setTextColor(Color.parseColor("#818181"));
        titleView.setText(AccountStrings.mainTitle);
        addView(titleView);
        avatarView = new CircleImageView(context);
        addView(avatarView);
        nameView = new TextView(context);
        nameView.setIncludeFontPadding(false);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * screenHeight / 1080);
        nameView.setTextColor(Color.parseColor("#313131"));
        addView(nameView);
        subtitleView = new TextView(context);
        subtitleView.setIncludeFontPadding(false);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * screenHeight / 1080);
        subtitleView.setTextColor(Color.parseColor("#818181"));
        addView(subtitleView);
        // Children are drawn in the order they are added. The button is added after listLayout, so
        // it is drawn over the list where the two overlap near the card's bottom edge.
        listLayout = new AccountListLayout(context);
        addView(listLayout);
        buttonView = new TextView(context);
        buttonView.setGravity(Gravity.CENTER);
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * screenHeight / 1080);
        buttonView.setText(AccountStrings.buttonText);
        buttonView.setTextColor(0xffffffff);
        buttonView.setBackgroundResource(AccountDrawables.buttonBackground);
        addView(buttonView);
        leftStationItem = new TvStationAuthorizeItem(context);
        leftStationItem.setContent(AccountDrawables.leftStationIcon,
                getResources().getString(AccountStrings.leftStationLabel));
        addView(leftStationItem);
        rightStationItem = new TvStationAuthorizeItem(context);
        rightStationItem.setContent(AccountDrawables.rightStationIcon,
                getResources().getString(AccountStrings.rightStationLabel));
        addView(rightStationItem);

        // The button starts as the current, selected item; dispatchKeyEvent finds the current item
        // only by its selected state.
        buttonView.setSelected(true);
        setCurrentView(buttonView);
    }

    private void initRects() {
        backgroundRect = new Rect();
        titleRect = new Rect();
        avatarRect = new Rect();
        nameRect = new Rect();
        subtitleRect = new Rect();
        listRect = new Rect();
        buttonRect = new Rect();
        leftStationRect = new Rect();
        rightStationRect = new Rect();
    }

    /**
     * Places each child at the rect computed from the sizes cached by the last onMeasure; the
     * order of these calls does not change the drawing order.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutRects();

        layoutChild(backgroundView, backgroundRect);
        layoutChild(titleView, titleRect);
        layoutChild(avatarView, avatarRect);
        layoutChild(nameView, nameRect);
        layoutChild(subtitleView, subtitleRect);
        layoutChild(listLayout, listRect);
        layoutChild(buttonView, buttonRect);
        layoutChild(rightStationItem, rightStationRect);
        layoutChild(leftStationItem, leftStationRect);
    }

    private void layoutRects() {
        // Worked example on a 1920 x 1080 display: the card is 730 x 600 at left 595, top 240,
        // bottom 840. The title spans 283 to 323, the avatar 366 to 500, the name 516 to 556 and
        // the subtitle 572 to 602.
        backgroundRect.left = (screenWidth - backgroundWidth) / 2;
        backgroundRect.top = (screenHeight - backgroundHeight) / 2;
        backgroundRect.right = backgroundRect.left + backgroundWidth;
        backgroundRect.bottom = backgroundRect.top + backgroundHeight;

        titleRect.left = (screenWidth - titleWidth) / 2;
        titleRect.top = backgroundRect.top + titleTopMargin;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.bottom = titleRect.top + titleHeight;

        avatarRect.left = (screenWidth - avatarWidth) / 2;
        // The avatar reuses titleTopMargin as its gap below the title, so both gaps change
        // together.
        avatarRect.top = titleRect.bottom + titleTopMargin;
        avatarRect.right = avatarRect.left + avatarWidth;
        avatarRect.bottom = avatarRect.top + avatarHeight;

        nameRect.left = (screenWidth - nameWidth) / 2;
        nameRect.top = avatarRect.bottom + itemGap;
        nameRect.right = nameRect.left + nameWidth;
        nameRect.bottom = nameRect.top + nameHeight;

        subtitleRect.left = (screenWidth - subtitleWidth) / 2;
        subtitleRect.top = nameRect.bottom + itemGap;
        subtitleRect.right = subtitleRect.left + subtitleWidth;
        subtitleRect.bottom = subtitleRect.top + subtitleHeight;

        // listWidth equals backgroundWidth, so the centred left edge lands on the card's left
        // edge, and the right edge is taken straight from the card. The list fills the bottom
        // listBottomOffset pixels of the card, 632 to 840 on a 1080 px display.
        listRect.left = (screenWidth - listWidth) / 2;
        listRect.bottom = backgroundRect.bottom;
        listRect.right = backgroundRect.right;
        listRect.top = listRect.bottom - listBottomOffset;

        buttonRect.left = (screenWidth - buttonWidth) / 2;
        // Adding half the button height to the card's bottom centres the button on the card's
        // lower edge, so half of it hangs below the card.
        buttonRect.bottom = backgroundRect.bottom + (buttonHeight / 2);
        buttonRect.right = buttonRect.left + buttonWidth;
        buttonRect.top = buttonRect.bottom - buttonHeight;

        // The right station item's corner is at 1854, 996 on a 1920 x 1080 display. It must be
        // computed before the left item, whose bottom is measured up from this item's top.
        rightStationRect.right = screenWidth - sideMargin;
        rightStationRect.bottom = screenHeight - bottomMargin;
        rightStationRect.left = rightStationRect.right - rightStationWidth;
        rightStationRect.top = rightStationRect.bottom - rightStationHeight;

        // Both items share one right edge, so the left item stacks directly above the right one,
        // stationBottomMargin apart.
        leftStationRect.right = screenWidth - sideMargin;
        leftStationRect.bottom = rightStationRect.top - stationBottomMargin;
        leftStationRect.left = leftStationRect.right - leftStationWidth;
        leftStationRect.top = leftStationRect.bottom - leftStationHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming specs reach only super; the children are measured from screen-based sizes,
        // and this view always reports the full display size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureViews();
        measureChildExactly(backgroundView, backgroundWidth, backgroundHeight);
        measureChildExactly(titleView, titleWidth, titleHeight);
        measureChildExactly(avatarView, avatarWidth, avatarHeight);
        measureChildExactly(nameView, nameWidth, nameHeight);
        measureChildExactly(subtitleView, subtitleWidth, subtitleHeight);
        measureChildExactly(listLayout, listWidth, listHeight);
        measureChildExactly(buttonView, buttonWidth, buttonHeight);
        measureChildExactly(leftStationItem, leftStationWidth, leftStationHeight);
        measureChildExactly(rightStationItem, rightStationWidth, rightStationHeight);
        setMeasuredDimension(screenWidth, screenHeight);
    }

    /**
     * Each text view is first measured with an unconstrained width and an exact height to learn
     * its natural width, which then becomes its exact width. Changed text is therefore only
     * re-centred after a new measure pass.
     */
    private void measureViews() {
        titleTopMargin = 43 * screenHeight / 1080;
        itemGap = 16 * screenHeight / 1080;
        listBottomOffset = 208 * screenHeight / 1080;
        sideMargin = 66 * screenWidth / 1920;
        bottomMargin = 84 * screenHeight / 1080;
        stationBottomMargin = 33 * screenHeight / 1080;

        backgroundWidth = screenWidth * 730 / 1920;
        backgroundHeight = screenHeight * 600 / 1080;

        titleHeight = 40 * screenHeight / 1080;
        titleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
        titleWidth = titleView.getMeasuredWidth();

        // The avatar is square: 134 px on a display 1920 px wide.
        avatarWidth = screenWidth * 134 / 1920;
        avatarHeight = avatarWidth;

        nameHeight = titleHeight;
        nameView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(nameHeight, MeasureSpec.EXACTLY));
        nameWidth = nameView.getMeasuredWidth();

        subtitleHeight = 30 * screenHeight / 1080;
        subtitleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(subtitleHeight, MeasureSpec.EXACTLY));
        subtitleWidth = subtitleView.getMeasuredWidth();

        listWidth = backgroundWidth;
        // This is the same value as listBottomOffset, so the list's measured height matches the
        // band layoutRects reserves for it.
        listHeight = 208 * screenHeight / 1080;

        // The button and both station items are measured without limits, so their sizes come from
        // their own content.
        buttonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        buttonWidth = buttonView.getMeasuredWidth();
        buttonHeight = buttonView.getMeasuredHeight();

        leftStationItem.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        leftStationWidth = leftStationItem.getMeasuredWidth();
        leftStationHeight = leftStationItem.getMeasuredHeight();

        rightStationItem.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        rightStationWidth = rightStationItem.getMeasuredWidth();
        rightStationHeight = rightStationItem.getMeasuredHeight();
    }

    // D-pad moves the selection between the button and the station items; enter/center clicks the current one
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN moves the selection; other actions fall through to the normal dispatch.
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // Backward: the right item goes to the left item, or to the button when the left
                // item is not shown (isShown is false if it or an ancestor is not visible), and
                // the left item goes to the button. With the button selected this returns false
                // without calling super.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (rightStationItem.isSelected()) {
                        rightStationItem.setSelected(false);
                        if (leftStationItem.isShown()) {
                            setCurrentView(leftStationItem);
                            return true;
                        } else {
                            setCurrentView(buttonView);
                            return true;
                        }
                    }
                    if (leftStationItem.isSelected()) {
                        leftStationItem.setSelected(false);
                        setCurrentView(buttonView);
                        return true;
                    }
                    return false;
                // Forward: the button goes to the left item, or straight to the right item when
                // the left one is not shown, and the left item goes to the right item. From the
                // right item this returns false without calling super.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (buttonView.isSelected()) {
                        // The old item is deselected before setCurrentView selects the new one,
                        // which keeps a single item selected.
                        buttonView.setSelected(false);
                        if (leftStationItem.isShown()) {
                            setCurrentView(leftStationItem);
                            return true;
                        } else {
                            setCurrentView(rightStationItem);
                            return true;
                        }
                    }
                    if (leftStationItem.isSelected()) {
                        leftStationItem.setSelected(false);
                        setCurrentView(rightStationItem);
                        return true;
                    }
                    return false;
                // Clicks the current item, then breaks instead of returning, so the key is still
                // dispatched through super.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    currentView.performClick();
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void measureChildExactly(View child, int width, int height) {
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private void layoutChild(View child, Rect rect) {
        child.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Only marks the new view; callers must clear the previous item's selected state first.
     */
    private void setCurrentView(View view) {
        view.setSelected(true);
        currentView = view;
    }

    /**
     * Set to the button during construction, so this is non-null from then on.
     */
    public View getCurrentView() {
        return currentView;
    }
}
