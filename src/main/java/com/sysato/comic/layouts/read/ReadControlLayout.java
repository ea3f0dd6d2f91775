/*
 * Lays out and drives the comic reading screen: a scrolling page list with a top bar, a bottom
 * bar, a settings bar that swaps places with a comment bar, a page counter, a next-episode button,
 * an ad container, purchase options and a sliding table of contents over a backdrop layout.
 * onMeasure derives one Rect per child from the view size, and onLayout places each child into its
 * Rect, so child positions come only from those two methods. Taps on the list, scrolls and button
 * clicks route into toggleControls, showFunctions, hideFunctions and the second-bar methods, which
 * start view animations. The shared animationListener changes visibility when each animation ends
 * and resets animationIdle, which blocks new toggles and clicks until the running animation
 * finishes. The scroll listener also updates the page text and, at the end of the list, either
 * holds the bars open or reveals the next-episode view.
 */
package com.sysato.comic.layouts.read;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;
import com.sysato.comic.layouts.layoutManager.ReadLinearLayoutManager;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.ApiComicPicturesResult;

import analytics.LogDispatcher;
import app.buy.ui.PurchaseOptionsView;
import app.selection.AppUtils;

import java.util.Locale;

/**
 * Handles its own clicks for the more button, the catalogue button, both orientation options and
 * the backdrop, and its own checked changes for the click-to-turn-page switch. The other buttons
 * get their listeners from the setter methods.
 */
public class ReadControlLayout extends BaseLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Switch autoPurchaseCheckBox;
    private SeekBar brightnessSeekBar;
    private TextView brightnessFollowSystem;
    private View bottomFunctionLayout;
    private View bottomFunctionCatalogue;
    private View bottomFunctionMore;
    private View bottomFunctionLike;
    private ImageView bottomFunctionLikeIcon;
    private TextView bottomFunctionLikeCount;
    private View bottomFunctionComment;
    private TextView bottomFunctionCommentCount;
    private View bottomFunctionEditCommentLayout;
    private TextView bottomFunctionEditContent;
    private ImageView bottomFunctionSendComment;
    private View bottomSecondFunctionLayout;
    private View bottomSecondFunctionAutoPay;
    private LinearLayout pageInfoLayout;
    private OrientationChangedListener orientationChangedListenerField;
    public TextView pageInfoPage;
    public ImageView pageInfoBattery;
    public ImageView pageInfoBatteryBg;
    private Switch clickTurnPageSwitch;
    public FrameLayout adMissionContainer;
    public PurchaseOptionsView purchaseController;
    private TextView orientationSubTitle;
    private TextView orientationLandscape;
    private TextView orientationPortrait;
    private View cartoonLayout;
    private View cartoonTocLayout;
    private TextView cartoonTocTitle;
    private TextView cartoonTocStatus;
    private RecyclerView cartoonTocList;

    private View nextEpisodeView;

    /**
     * Child sizes cached by onMeasure. They are recomputed only when the measured size changes,
     * except the page info size, which is taken on every pass.
     */
    private int purchaseWidth;
    private int purchaseHeight;
    private int pageInfoWidth;
    private int pageInfoHeight;
    private int contentWidth;
    private int contentHeight;
    private int topFunctionWidth;
    private int topFunctionHeight;
    private int secondFunctionWidth;
    private int secondFunctionHeight;
    private int bottomFunctionWidth;
    private int bottomFunctionHeight;
    private int nextEpisodeWidth;
    private int nextEpisodeHeight;
    private int cartoonWidth;
    private int cartoonHeight;
    private int tocBottomMargin;
    private int secondFunctionBottomMargin;
    /**
     * Target rectangles for each child, allocated once in initRects and rewritten in place by
     * onMeasure. onMeasure dereferences them, so initRects has to have run before the first
     * measure.
     */
    private Rect contentRect;
    private Rect topFunctionRect;
    private Rect bottomFunctionRect;
    private Rect secondFunctionRect;
    private Rect nextEpisodeRect;
    private Rect pageInfoRect;
    private Rect adMissionRect;
    private Rect purchaseRect;
    private Rect cartoonRect;
    public ReadRecyclerView contentView;
    private View topFunctionLayout;
    private View topFunctionBack;
    private TextView topFunctionEpisode;
    private ImageView topFunctionDetail;
    private ImageView topFunctionMore;
    /**
     * False while a purchase-options hide animation started by toggleFunctions is running, so a
     * second call does not start another hide. It is set true again in the HideListener callback.
     */
    private boolean subscribeReady = true;
    /**
     * True when no control animation is running. toggleControls and onClick set it false before
     * starting an animation, and the listener sets it true when each animation ends.
     */
    private boolean animationIdle = true;
    /**
     * Set by setOrientation so that the next scroll with visible bars only collapses the second
     * bar without animation, instead of hiding all bars.
     */
    private boolean orientationChanging = false;
    /**
     * Mirrors the switch and the stored preference. When true, taps in the top or bottom quarter
     * scroll the list instead of toggling the bars.
     */
    private boolean clickTurnPageEnabledField;
    /**
     * Set by the caller. The next-episode view is revealed at the bottom of the list only when
     * this is true.
     */
    private boolean nextViewAvailable;
    private String episodeTitleField;
    /**
     * True after the list has shown its last item but can still scroll. While it is set,
     * toggleControls does nothing, so the bars shown at that point stay open.
     */
    private boolean endReached = false;
    /**
     * True when the scroll listener has revealed the next-episode view. The bottomInAnimation end
     * handler hides that view only when this is false.
     */
    private boolean nextViewShown = false;
    /**
     * Number of pictures from the last setPageCount. It is zero until then and after
     * resetPageCount.
     */
    private int pageCountField;
    /**
     * Stored screen orientation. A value of 1 highlights the landscape option and gives a table of
     * contents 35 percent wide. Any other value highlights portrait and gives 65 percent.
     */
    private int orientation;
    private Animation topInAnimation;
    private Animation topOutAnimation;
    private Animation bottomInAnimation;
    private Animation bottomOutAnimation;
    private Animation secondBottomInAnimation;
    private Animation secondBottomOutAnimation;
    private Animation leftInAnimation;
    private Animation leftOutAnimation;
    private Animation editCommentInAnimation;
    private Animation editCommentOutAnimation;
    /**
     * Default tap handler. The gesture listener calls it for taps outside the edge zones, and only
     * while purchase options are hidden.
     */
    private SingleTapListener singleTapListener = new SingleTapListener() {
        @Override
        public void onSingleTap() {
            toggleControls();
        }
    };
    /**
     * One listener instance is shared by every animation here and tells them apart by reference.
     * That is why each animation is its own loaded instance, even where two of them come from the
     * same resource.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // Any animation end unblocks toggles, including the first half of a chained swap. The
            // two chaining branches below set it false again.
            animationIdle = true;
            if (animation == topInAnimation) {
                topFunctionLayout.setVisibility(VISIBLE);
            } else if (animation == topOutAnimation) {
                // Both bars stay visible while purchase options are shown, even after their out
                // animation ends.
                if (!purchaseController.isVisible()) {
                    topFunctionLayout.setVisibility(GONE);
                }
            } else if (animation == bottomInAnimation) {
                bottomFunctionLayout.setVisibility(VISIBLE);
                // A next-episode view left visible from earlier is cleared when the bottom bar
                // slides in, unless the scroll listener has just revealed it at the end of the
                // list.
                if (!nextViewShown && nextEpisodeView.getVisibility() == VISIBLE) {
                    nextEpisodeView.setVisibility(GONE);
                }
            } else if (animation == bottomOutAnimation) {
                if (!purchaseController.isVisible()) {
                    bottomFunctionLayout.setVisibility(GONE);
                }
            } else if (animation == secondBottomInAnimation) {
                bottomSecondFunctionLayout.setVisibility(VISIBLE);
            } else if (animation == secondBottomOutAnimation) {
                bottomSecondFunctionLayout.setVisibility(GONE);
                // once the second bar is gone, slide the comment bar back in
                animationIdle = false;
                bottomFunctionEditCommentLayout.clearAnimation();
                editCommentInAnimation.setAnimationListener(this);
                bottomFunctionEditCommentLayout.startAnimation(editCommentInAnimation);
            } else if (animation == leftInAnimation) {
                cartoonTocLayout.setVisibility(VISIBLE);
            } else if (animation == leftOutAnimation) {
                // The backdrop is hidden only after the drawer has slid out, so it stays on screen
                // during the slide.
                cartoonTocLayout.setVisibility(GONE);
                cartoonLayout.setVisibility(GONE);
            } else if (animation == editCommentInAnimation) {
                bottomFunctionEditCommentLayout.setVisibility(VISIBLE);
            } else if (animation == editCommentOutAnimation) {
                bottomFunctionEditCommentLayout.setVisibility(GONE);
                // once the comment bar is gone, slide the second bar in
                animationIdle = false;
                bottomSecondFunctionLayout.clearAnimation();
                secondBottomInAnimation.setAnimationListener(this);
                bottomSecondFunctionLayout.startAnimation(secondBottomInAnimation);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    public ReadControlLayout(Context context) {
        this(context, null);
    }

    /**
     * Loads every animation once per view. It also reads the saved orientation, which
     * getTocViewWidth and setOrientationSelected use.
     */
    public ReadControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        topInAnimation = AnimationUtils.loadAnimation(context, R.anim.top_in);
        topOutAnimation = AnimationUtils.loadAnimation(context, R.anim.top_out);
        bottomInAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_in);
        bottomOutAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_out);
        secondBottomInAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_in);
        secondBottomOutAnimation = AnimationUtils.loadAnimation(context, R.anim.secondary_bottom_out);
        leftInAnimation = AnimationUtils.loadAnimation(context, R.anim.left_in);
        leftOutAnimation = AnimationUtils.loadAnimation(context, R.anim.left_out);
        editCommentInAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_in);
        editCommentOutAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_out);
        // Only the comment-bar animations get this duration. The second-bar animations keep the
        // durations from their resources.
        int duration = 200;
        editCommentInAnimation.setDuration(duration);
        editCommentOutAnimation.setDuration(duration);
        setBackgroundColor(getResources().getColor(R.color.read_bg_color));
        orientation = PrefsHelper.getScreenOrientation(context);
    }

    /**
     * Scrolls the list by 80 percent of the view height for taps in the top or bottom quarter, and
     * reports whether it did. For a 2000 pixel tall view, a tap at y up to 500 scrolls up by 1600
     * and a tap at y from 1500 scrolls down by 1600. A tap at y 1000 returns false, so the caller
     * toggles the bars instead.
     */
    private boolean handleEdgeTap(MotionEvent e) {
        float y = e.getY();
        float scrollDistance = viewHeight * 0.8f;
        boolean isDispatched = true;
        if (y >= 0 && y <= viewHeight * 0.25f) {
            contentView.smoothScrollBy(0, (int) -scrollDistance);
        } else if (y >= viewHeight * 0.75f && y <= viewHeight) {
            contentView.smoothScrollBy(0, (int) scrollDistance);
        } else {
            isDispatched = false;
        }
        return isDispatched;
    }

    /**
     * Sizes the drawer to the width from getTocViewWidth and the full view height. It runs on
     * every measure, so the drawer follows size and orientation changes.
     */
    private void updateTocLayoutParams() {
        int width = getTocViewWidth();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, viewHeight);
        cartoonTocLayout.setLayoutParams(params);
    }

    /**
     * Blocks or allows list scrolling while the drawer is open. Only a ReadLinearLayoutManager
     * supports this; with any other layout manager the list keeps scrolling.
     */
    private void setContentViewEnableScroll(boolean enable) {
        RecyclerView.LayoutManager layoutManager = contentView.getLayoutManager();
        if (layoutManager instanceof ReadLinearLayoutManager) {
            ((ReadLinearLayoutManager) layoutManager).setScrollEnabled(enable);
        }
    }

    @Override
    public void initAttributes(Context context) {
    }

    /**
     * Reads the margins used by onMeasure: the gap kept below the purchase area and the distance
     * the second bar is lifted above the bottom edge.
     */
    @Override
    public void initListeners(Context context) {
        tocBottomMargin = (int) context.getResources().getDimension(R.dimen.size_50);
        secondFunctionBottomMargin = (int) context.getResources().getDimension(R.dimen.size_50);
    }

    @Override
    public void initRects(Context context) {
        contentRect = new Rect();
        topFunctionRect = new Rect();
        bottomFunctionRect = new Rect();
        secondFunctionRect = new Rect();
        nextEpisodeRect = new Rect();
        pageInfoRect = new Rect();
        adMissionRect = new Rect();
        purchaseRect = new Rect();
        cartoonRect = new Rect();
    }

    /**
     * After this call and before setPageCount, setPage clamps every position to -1, so the page
     * text reads 0/0.
     */
    public void resetPageCount() {
        pageCountField = 0;
    }

    /**
     * Marks the like icon and shows the formatted count only when it is positive. Zero or a
     * negative count leaves the text blank.
     */
    public void setLikeState(boolean like, int likePopularity) {
        bottomFunctionLikeIcon.setSelected(like);
        if (likePopularity > 0) {
            bottomFunctionLikeCount.setText(AppUtils.formatPopularity(getContext(), likePopularity));
        } else {
            bottomFunctionLikeCount.setText("");
        }
    }

    /**
     * Inflates the reader layout into this view, looks up every child and wires the internal
     * listeners. The switch is checked before its listener is attached, so loading the saved value
     * neither writes it back nor logs it.
     */
    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.activity_read_view, this);
        contentView = findViewById(R.id.read_content_view);
        topFunctionLayout = findViewById(R.id.top_function_layout);
        topFunctionBack = findViewById(R.id.top_function_back);
        topFunctionEpisode = findViewById(R.id.top_function_episode);
        topFunctionDetail = findViewById(R.id.top_function_detail);
        topFunctionMore = findViewById(R.id.top_function_more);

        bottomFunctionLayout = findViewById(R.id.bottom_function_layout);
        bottomFunctionCatalogue = findViewById(R.id.bottom_function_catalogue);
        bottomFunctionMore = findViewById(R.id.bottom_function_more);

        bottomFunctionLike = findViewById(R.id.bottom_function_like);
        bottomFunctionLikeIcon = findViewById(R.id.bottom_function_like_icon);
        bottomFunctionLikeCount = findViewById(R.id.bottom_function_like_count);
        bottomFunctionComment = findViewById(R.id.bottom_function_comment);
        bottomFunctionCommentCount = findViewById(R.id.bottom_function_comment_count);


        bottomFunctionEditCommentLayout = findViewById(R.id.bottom_function_edit_comment_layout);
        bottomFunctionEditContent = findViewById(R.id.bottom_function_edit_content);
        bottomFunctionSendComment = findViewById(R.id.bottom_function_send_comment);

        // These two views use this class's onClick. A later setFunctionCatalogueClickListener
        // replaces the catalogue handler, because a view holds only one click listener.
        bottomFunctionMore.setOnClickListener(this);
        bottomFunctionCatalogue.setOnClickListener(this);

        bottomSecondFunctionLayout = findViewById(R.id.bottom_second_function_layout);
        bottomSecondFunctionAutoPay = findViewById(R.id.bottom_second_function_auto_pay);
        autoPurchaseCheckBox = findViewById(R.id.auto_purchase_check_box);
        clickTurnPageSwitch = findViewById(R.id.click_turn_page_check_box);
        orientationSubTitle = findViewById(R.id.orientation_sub_title);
        orientationLandscape = findViewById(R.id.orientation_landscape);
        orientationPortrait = findViewById(R.id.orientation_protrait);
        brightnessSeekBar = findViewById(R.id.item_brightness_progress);
        brightnessFollowSystem = findViewById(R.id.item_brightness_follow_system);

        clickTurnPageEnabledField = PrefsHelper.isClickTurnPage(context);
        clickTurnPageSwitch.setChecked(clickTurnPageEnabledField);
        clickTurnPageSwitch.setOnCheckedChangeListener(this);

        orientationLandscape.setOnClickListener(this);
        orientationPortrait.setOnClickListener(this);
        // Highlights the saved orientation option and fills in the lock hint text.
        setOrientationSelected(orientation);

        brightnessSeekBar.setProgress(PrefsHelper.getApplicationBrightness(context));

        pageInfoLayout = findViewById(R.id.page_info_layout);
        pageInfoPage = findViewById(R.id.page_info_page);
        pageInfoBattery = findViewById(R.id.page_info_battery);
        pageInfoBatteryBg = findViewById(R.id.page_info_battery_bg);

        adMissionContainer = findViewById(R.id.read_ad_mission_interstitial_container);

        cartoonLayout = findViewById(R.id.read_cartoon_layout);
        cartoonTocLayout = findViewById(R.id.cartoon_toc_layout);
        cartoonTocTitle = cartoonTocLayout.findViewById(R.id.cartoon_toc_title);
        cartoonTocStatus = cartoonTocLayout.findViewById(R.id.cartoon_toc_status);
        cartoonTocList = cartoonTocLayout.findViewById(R.id.cartoon_toc_list);
        // The table of contents starts hidden. A click on the backdrop layout closes it through
        // onClick.
        cartoonLayout.setVisibility(GONE);
        cartoonLayout.setOnClickListener(this);
        cartoonTocList.setLayoutManager(new LinearLayoutManager(context));

        View purchaseLayout = findViewById(R.id.purchase_layout);
        // Every purchase-visibility check in this class goes through this controller.
        purchaseController = new PurchaseOptionsView(purchaseLayout);

        nextEpisodeView = findViewById(R.id.read_next_episode);

        // cartoonWidth is still zero until onMeasure has run, so onMeasure sets the drawer width
        // again.
        updateTocLayoutParams();

        contentView.addOnScrollListener(new ReadScrollListener());
        // While purchase options are shown, taps are consumed and ignored. Otherwise an edge tap
        // may scroll the list when click-to-turn-page is on, and any other tap toggles the bars.
        contentView.setSimpleOnGestureListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!purchaseController.isVisible()) {
                    if (clickTurnPageEnabledField) {
                        if (handleEdgeTap(e)) {
                            return true;
                        }
                    }
                    if (singleTapListener != null) {
                        singleTapListener.onSingleTap();
                    }
                }
                return true;
            }
        });
    }

    public void setBrightnessState(boolean autoLightness, int progress) {
        brightnessFollowSystem.setSelected(autoLightness);
        brightnessSeekBar.setProgress(progress);
    }

    /**
     * Status 1 picks the total_count_update text and any other value picks total_count_complete;
     * both are formatted with the count.
     */
    public void setTotalCount(int status, int count) {
        if (status == 1) {
            String statusText = getResources().getString(R.string.total_count_update, count);
            cartoonTocStatus.setText(statusText);
        } else {
            String statusText = getResources().getString(R.string.total_count_complete, count);
            cartoonTocStatus.setText(statusText);
        }
    }

    /**
     * Swaps the comment bar for the settings bar. With animation, the comment bar slides out first
     * and the listener then slides the second bar in. Without animation, both visibilities change
     * at once.
     */
    public void showSecondFunction(boolean showAnim) {
        bottomFunctionMore.setSelected(true);
        if (showAnim) {
            bottomFunctionEditCommentLayout.clearAnimation();
            editCommentOutAnimation.setAnimationListener(animationListener);
            bottomFunctionEditCommentLayout.startAnimation(editCommentOutAnimation);
        } else {
            bottomSecondFunctionLayout.clearAnimation();
            bottomFunctionEditCommentLayout.clearAnimation();

            bottomSecondFunctionLayout.setVisibility(VISIBLE);
            bottomFunctionEditCommentLayout.setVisibility(GONE);
        }
    }

    public String getEditTextContent() {
        return bottomFunctionEditContent.getText().toString();
    }

    public int getPageCount() {
        return pageCountField;
    }

    public RecyclerView getTocRecyclerView() {
        return cartoonTocList;
    }

    /**
     * Example: with a cartoonWidth of 1080, orientation 1 gives 378 pixels and any other value
     * gives 702.
     */
    public int getTocViewWidth() {
        float ratio;
        if (orientation == 1) {
            ratio = 0.35f;
        } else {
            ratio = 0.65f;
        }
        return (int) (cartoonWidth * ratio);
    }

    /**
     * Opens the drawer with the backdrop shown, hides the bars with animation unless purchase
     * options are on screen, and stops list scrolling until hideCartoonToc allows it again.
     */
    public void showCartoonToc() {
        cartoonLayout.setVisibility(VISIBLE);

        cartoonTocLayout.clearAnimation();
        leftInAnimation.setAnimationListener(animationListener);
        cartoonTocLayout.startAnimation(leftInAnimation);

        if (!purchaseController.isVisible()) {
            hideFunctions(true);
        }
        setContentViewEnableScroll(false);
    }

    public void showPurchaseLayout() {
        purchaseController.showOptions();
    }

    /**
     * Uses the sizes from the parent's specs as this view's size. Every cached rect except the
     * page info rect is recomputed only when the width or height changes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (screenWidth != specWidth || viewHeight != specHeight) {
            screenWidth = specWidth;
            viewHeight = specHeight;

            contentWidth = screenWidth;
            contentHeight = viewHeight;

            topFunctionWidth = screenWidth;
            // Each bar is measured unconstrained to learn its natural height, and its width is
            // then set to the full screen width.
            measureUnspecified(topFunctionLayout);
            topFunctionHeight = topFunctionLayout.getMeasuredHeight();
            bottomFunctionWidth = screenWidth;
            measureUnspecified(bottomFunctionLayout);
            bottomFunctionHeight = bottomFunctionLayout.getMeasuredHeight();
            secondFunctionWidth = screenWidth;
            measureUnspecified(bottomSecondFunctionLayout);
            secondFunctionHeight = bottomSecondFunctionLayout.getMeasuredHeight();
            nextEpisodeWidth = screenWidth;
            measureUnspecified(nextEpisodeView);
            nextEpisodeHeight = nextEpisodeView.getMeasuredHeight();
            purchaseWidth = screenWidth;
            // The purchase area runs from under the top bar down to the toc margin. For a 2000
            // pixel view with a 150 pixel top bar and a 100 pixel margin, it is 1750 tall and
            // spans 150 to 1900.
            purchaseHeight = viewHeight - topFunctionHeight - tocBottomMargin;
            cartoonWidth = screenWidth;
            cartoonHeight = viewHeight;

            contentRect.left = 0;
            contentRect.right = contentWidth;
            contentRect.top = 0;
            contentRect.bottom = contentHeight;

            topFunctionRect.left = 0;
            topFunctionRect.right = topFunctionWidth;
            topFunctionRect.top = 0;
            topFunctionRect.bottom = topFunctionHeight;

            bottomFunctionRect.left = 0;
            bottomFunctionRect.right = bottomFunctionWidth;
            bottomFunctionRect.bottom = viewHeight;
            bottomFunctionRect.top = viewHeight - bottomFunctionHeight;

            secondFunctionRect.left = 0;
            secondFunctionRect.right = secondFunctionWidth;
            // The second bar ends secondFunctionBottomMargin above the bottom edge, rather than at
            // the bottom like the main bar.
            secondFunctionRect.bottom = viewHeight - secondFunctionBottomMargin;
            secondFunctionRect.top = secondFunctionRect.bottom - secondFunctionHeight;

            nextEpisodeRect.left = 0;
            nextEpisodeRect.right = nextEpisodeWidth;
            nextEpisodeRect.bottom = viewHeight;
            nextEpisodeRect.top = viewHeight - nextEpisodeHeight;

            adMissionRect.left = 0;
            adMissionRect.right = screenWidth;
            adMissionRect.top = 0;
            adMissionRect.bottom = viewHeight;

            purchaseRect.left = 0;
            purchaseRect.right = screenWidth;
            purchaseRect.top = topFunctionRect.bottom;
            purchaseRect.bottom = purchaseRect.top + purchaseHeight;

            cartoonRect.top = 0;
            cartoonRect.left = 0;
            cartoonRect.right = cartoonRect.left + screenWidth;
            cartoonRect.bottom = cartoonRect.top + viewHeight;
        }

        // Page info is measured again on every pass because setPage changes its text and therefore
        // its width. It is pinned to the bottom right corner.
        measureUnspecified(pageInfoLayout);
        pageInfoWidth = pageInfoLayout.getMeasuredWidth();
        pageInfoHeight = pageInfoLayout.getMeasuredHeight();
        pageInfoRect.right = screenWidth;
        pageInfoRect.bottom = viewHeight;
        pageInfoRect.left = pageInfoRect.right - pageInfoWidth;
        pageInfoRect.top = pageInfoRect.bottom - pageInfoHeight;

        // Each child is then measured to its cached size, and the drawer's params are updated to
        // the current width and orientation.
        measureView(contentView, contentWidth, contentHeight);
        measureView(topFunctionLayout, topFunctionWidth, topFunctionHeight);
        measureView(bottomFunctionLayout, bottomFunctionWidth, bottomFunctionHeight);
        measureView(bottomSecondFunctionLayout, secondFunctionWidth, secondFunctionHeight);
        measureView(pageInfoLayout, pageInfoWidth, pageInfoHeight);
        measureView(nextEpisodeView, nextEpisodeWidth, nextEpisodeHeight);
        measureView(adMissionContainer, screenWidth, viewHeight);
        measureView(purchaseController.getRootView(), purchaseWidth, purchaseHeight);
        measureView(cartoonLayout, cartoonWidth, cartoonHeight);
        updateTocLayoutParams();
        setMeasuredDimension(screenWidth, viewHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutView(contentView, contentRect);
        layoutView(topFunctionLayout, topFunctionRect);
        layoutView(bottomSecondFunctionLayout, secondFunctionRect);
        layoutView(bottomFunctionLayout, bottomFunctionRect);
        layoutView(nextEpisodeView, nextEpisodeRect);
        layoutView(pageInfoLayout, pageInfoRect);
        layoutView(adMissionContainer, adMissionRect);
        layoutView(purchaseController.getRootView(), purchaseRect);
        layoutView(cartoonLayout, cartoonRect);
    }

    public boolean isCartoonVisible() {
        return cartoonLayout.getVisibility() == VISIBLE;
    }

    public void setAdLayoutSelect(boolean summary) {
        purchaseController.setAdSelected(summary);
    }

    public void setBackClickListener(OnClickListener listener) {
        topFunctionBack.setOnClickListener(listener);
    }

    public void setBrightnessSeekBarListener(SeekBar.OnSeekBarChangeListener listener) {
        brightnessSeekBar.setOnSeekBarChangeListener(listener);
    }

    public void setCommentEditClickListener(OnClickListener listener) {
        bottomFunctionEditContent.setOnClickListener(listener);
    }

    /**
     * Null or empty content clears the text and restores the hint.
     */
    public void setEditTextContent(String content) {
        if (TextUtils.isEmpty(content)) {
            bottomFunctionEditContent.setText("");
            bottomFunctionEditContent.setHint(R.string.read_comment_edit_text_hint_text);
        } else {
            bottomFunctionEditContent.setText(content);
        }
    }

    /**
     * The title is also kept for the page info text built in setPage.
     */
    public void setEpisodeTitle(String title) {
        episodeTitleField = title;
        topFunctionEpisode.setText(title);
    }

    public void setFollowSystemClickListener(OnClickListener listener) {
        brightnessFollowSystem.setOnClickListener(listener);
    }

    public void setFunctionCatalogueClickListener(OnClickListener listener) {
        bottomFunctionCatalogue.setOnClickListener(listener);
    }

    public void setFunctionCommentClickListener(OnClickListener listener) {
        bottomFunctionComment.setOnClickListener(listener);
    }

    /**
     * A count of zero or less shows no number.
     */
    public void setFunctionCommentCount(int commentCount) {
        if (commentCount > 0) {
            bottomFunctionCommentCount.setText(String.valueOf(commentCount));
        } else {
            bottomFunctionCommentCount.setText("");
        }

    }

    public void setFunctionLikeClickListener(OnClickListener listener) {
        bottomFunctionLike.setOnClickListener(listener);
    }

    public void setMenuDetailClickListener(OnClickListener listener) {
        topFunctionDetail.setOnClickListener(listener);
    }

    public void setMenuMoreClickListener(OnClickListener listener) {
        topFunctionMore.setOnClickListener(listener);
    }

    public void setNextClickListener(OnClickListener listener) {
        nextEpisodeView.setOnClickListener(listener);
    }

    public void setNextViewAvailable(boolean nextViewAvailable) {
        this.nextViewAvailable = nextViewAvailable;
    }

    /**
     * An argument of 1 stores orientation 0 and shows the purchase icons. Any other value stores
     * 1, hides the icons and shrinks the purchase heights. The comment bar is made visible, and
     * orientationChanging is set so that the next scroll collapses the second bar without
     * animation.
     */
    public void setOrientation(int orientation) {
        orientationChanging = true;
        int balanceInfoHeight = (int) getResources().getDimension(R.dimen.pay_info_layout_height);
        int itemHeight = (int) getResources().getDimension(R.dimen.pay_info_item_height);
        if (orientation == 1) {
            this.orientation = 0;
            purchaseController.setIconVisibility(VISIBLE);
        } else {
            this.orientation = 1;
            purchaseController.setIconVisibility(GONE);
            // The balance area loses four times the size_8 dimension and each item loses it once.
            // For example, with size_8 at 8 pixels these are 32 and 8.
            int subCount = 4;
            int extra = (int) getResources().getDimension(R.dimen.size_8);
            int paddingSpacing = subCount * extra;
            balanceInfoHeight -= paddingSpacing;
            itemHeight -= extra;
        }
        purchaseController.setLayoutHeights(balanceInfoHeight, itemHeight);
        setOrientationSelected(this.orientation);
        bottomFunctionEditCommentLayout.setVisibility(View.VISIBLE);
        resetLayout();
    }

    /**
     * A value of 1 highlights landscape and any other value highlights portrait; the matching
     * label is inserted into the lock hint.
     */
    private void setOrientationSelected(int orientation) {
        String desc;
        if (orientation == 1) {
            orientationLandscape.setSelected(true);
            orientationPortrait.setSelected(false);
            desc = getResources().getString(R.string.orientation_landscape_text);
        } else {
            orientationLandscape.setSelected(false);
            orientationPortrait.setSelected(true);
            desc = getResources().getString(R.string.orientation_portrait_text);
        }
        orientationSubTitle.setText(getResources().getString(R.string.orientation_lock_hint, desc));
    }

    public void setOrientationChangedListener(OrientationChangedListener listener) {
        orientationChangedListenerField = listener;
    }

    /**
     * Clamps the position to the last page and shows one-based numbers. With 20 pages, position 25
     * becomes 19 and reads title  20/20. Position -1, which findLastVisibleItemPosition returns
     * when nothing is visible, reads 0/count. With a count of zero every position becomes -1.
     */
    public void setPage(int page) {
        if (page >= pageCountField) {
            page = pageCountField - 1;
        }
        pageInfoPage.setText(String.format(Locale.CHINA, "%s  %d/%d", episodeTitleField, page + 1, pageCountField));
    }

    /**
     * A null result or a null picture array keeps the previous count, but the layout is still
     * reset.
     */
    public void setPageCount(ApiComicPicturesResult apiComicPicturesResult) {
        if (apiComicPicturesResult != null && apiComicPicturesResult.pictures != null) {
            pageCountField = apiComicPicturesResult.pictures.length;
        }
        resetLayout();
    }

    public void setSendCommentClickListener(OnClickListener listener) {
        bottomFunctionSendComment.setOnClickListener(listener);
    }

    /**
     * The same listener is attached to the settings switch and to the purchase options.
     */
    public void setSubscribeBoxChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        autoPurchaseCheckBox.setOnCheckedChangeListener(listener);
        purchaseController.setAutoPurchaseListener(listener);
    }

    /**
     * 1 shows the auto-pay row checked, -1 shows it unchecked, and any other value hides it.
     * setChecked fires a listener already attached through setSubscribeBoxChangeListener whenever
     * the state changes.
     */
    public void setSupportSubscribe(int isSupport) {
        purchaseController.setAutoPurchaseState(isSupport);
        if (isSupport == 1) {
            bottomSecondFunctionAutoPay.setVisibility(VISIBLE);
            autoPurchaseCheckBox.setChecked(true);
        } else if (isSupport == -1) {
            bottomSecondFunctionAutoPay.setVisibility(VISIBLE);
            autoPurchaseCheckBox.setChecked(false);
        } else {
            bottomSecondFunctionAutoPay.setVisibility(GONE);
        }
        resetLayout();
    }

    public void setTocTitle(String title) {
        cartoonTocTitle.setText(title);
    }

    public boolean isSecondFunctionVisible() {
        return bottomSecondFunctionLayout.getVisibility() == VISIBLE;
    }

    /**
     * True if either main bar is visible. The second bar alone does not count.
     */
    public boolean isFunctionVisible() {
        return topFunctionLayout.getVisibility() == VISIBLE || bottomFunctionLayout.getVisibility() == VISIBLE;
    }

    public void clearFunctionAnimations() {
        bottomFunctionLayout.clearAnimation();
        topFunctionLayout.clearAnimation();
    }

    /**
     * Does nothing when both main bars are already gone. The second bar is collapsed only together
     * with the main bars.
     */
    public void hideFunctions(boolean showAnim) {
        if (isFunctionVisible()) {
            hideFunctionLayouts(showAnim);
            if (isSecondFunctionVisible()) {
                hideSecondFunction(showAnim);
            }
        }
    }

    /**
     * Reverse of showSecondFunction. With animation, the second bar slides out and the listener
     * then slides the comment bar back in.
     */
    public void hideSecondFunction(boolean showAnim) {
        bottomFunctionMore.setSelected(false);
        if (showAnim) {
            bottomSecondFunctionLayout.clearAnimation();
            secondBottomOutAnimation.setAnimationListener(animationListener);
            bottomSecondFunctionLayout.startAnimation(secondBottomOutAnimation);
        } else {
            bottomSecondFunctionLayout.clearAnimation();
            bottomFunctionEditCommentLayout.clearAnimation();

            bottomSecondFunctionLayout.setVisibility(GONE);
            bottomFunctionEditCommentLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * The backdrop stays until leftOutAnimation ends, but scrolling is allowed again at once.
     */
    public void hideCartoonToc() {
        cartoonTocLayout.clearAnimation();
        leftOutAnimation.setAnimationListener(animationListener);
        cartoonTocLayout.startAnimation(leftOutAnimation);

        setContentViewEnableScroll(true);
    }

    /**
     * When purchase options are shown and no hide is pending, they slide out first and the bars
     * are hidden with animation afterwards; subscribeReady blocks repeat requests in the meantime.
     * Otherwise the bars are hidden at once without animation.
     */
    public void toggleFunctions() {
        if (purchaseController.isVisible() && subscribeReady) {
            purchaseController.hideWithAnimation(true, new PurchaseOptionsView.HideListener() {
                @Override
                public void onHidden() {
                    subscribeReady = true;
                    hideFunctions(true);
                }
            });
            subscribeReady = false;
        } else {
            hideFunctions(false);
        }
    }

    /**
     * Without animation the listener is not involved, so animationIdle is left unchanged.
     */
    public void hideFunctionLayouts(boolean showAnim) {
        clearFunctionAnimations();
        if (showAnim) {
            topOutAnimation.setAnimationListener(animationListener);
            topFunctionLayout.startAnimation(topOutAnimation);

            bottomOutAnimation.setAnimationListener(animationListener);
            bottomFunctionLayout.startAnimation(bottomOutAnimation);
        } else {
            bottomFunctionLayout.setVisibility(GONE);
            topFunctionLayout.setVisibility(GONE);
        }
    }

    /**
     * Ignored while the end-of-list state holds the bars open or an animation is running.
     * animationIdle goes false here and is set true again by the listener when the bar animation
     * ends.
     */
    public void toggleControls() {
        if (endReached) return;
        if (!animationIdle) return;
        animationIdle = false;
        if (isFunctionVisible()) {
            hideFunctions(true);
        } else {
            showFunctions(true);
        }
    }

    /**
     * With animation, the listener sets each bar VISIBLE when its in animation ends.
     */
    public void showFunctions(boolean showAnim) {
        clearFunctionAnimations();
        if (showAnim) {
            topInAnimation.setAnimationListener(animationListener);
            topFunctionLayout.startAnimation(topInAnimation);

            bottomInAnimation.setAnimationListener(animationListener);
            bottomFunctionLayout.startAnimation(bottomInAnimation);
        } else {
            bottomFunctionLayout.setVisibility(VISIBLE);
            topFunctionLayout.setVisibility(VISIBLE);
        }
    }



    /**
     * Only the click-to-turn-page switch is handled. The new state is saved, used by the tap
     * handler immediately and reported as 1 or 0.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == clickTurnPageSwitch.getId()) {
            PrefsHelper.setClickTurnPage(getContext(), isChecked);
            clickTurnPageEnabledField = isChecked;
            int value = isChecked ? 1 : 0;
            LogDispatcher.reportReadPaging(getContext(), value, "comic");
        }
    }

    /**
     * A backdrop tap closes the drawer whenever no animation is running. The other buttons also
     * need purchase options to be hidden. The orientation options only report 1 for landscape or 0
     * for portrait to the listener and change nothing here.
     */
    @Override
    public void onClick(View v) {
        if (animationIdle && v.getId() == cartoonLayout.getId()) {
            hideCartoonToc();
        } else if (animationIdle && !purchaseController.isVisible()) {
            if (v.getId() == bottomFunctionMore.getId()) {
                // Blocks further clicks until the chained swap between the comment bar and the
                // second bar has finished.
                animationIdle = false;
                if (isSecondFunctionVisible()) {
                    hideSecondFunction(true);
                } else {
                    showSecondFunction(true);
                }
            } else if (v.getId() == bottomFunctionCatalogue.getId()) {
                showCartoonToc();
            } else if (v.getId() == orientationLandscape.getId()) {
                if (orientationChangedListenerField != null) {
                    orientationChangedListenerField.onOrientationChanged(1);
                }
            } else if (v.getId() == orientationPortrait.getId()) {
                if (orientationChangedListenerField != null) {
                    orientationChangedListenerField.onOrientationChanged(0);
                }
            }
        }
    }

    private class ReadScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Any scroll hides visible bars through toggleControls, except the first scroll after
            // setOrientation, which only collapses the second bar.
            if (!purchaseController.isVisible() && ReadControlLayout.this.isFunctionVisible()) {
                if (orientationChanging) {
                    hideSecondFunction(false);
                    orientationChanging = false;
                } else {
                    toggleControls();
                }
            }
            // Expects a LinearLayoutManager. The last visible position sets the page text.
            LinearLayoutManager layoutManager = (LinearLayoutManager) contentView.getLayoutManager();
            int curPosition = layoutManager.findLastVisibleItemPosition();
            setPage(curPosition);
            int count = layoutManager.getItemCount();
            // End-of-list handling needs at least two items. While the last item shows but the
            // list can still move down, the bars are shown once and held open by endReached. Once
            // the list cannot scroll further, the hold is released with the bars hidden, and the
            // next-episode view appears if it is allowed.
            if (count > 1 && curPosition == count - 1) {
                if (recyclerView.canScrollVertically(1)) {
                    if (!endReached) {
                        endReached = true;
                        showFunctions(true);
                    }
                    nextViewShown = false;
                } else {
                    if (endReached) {
                        endReached = false;
                        hideFunctionLayouts(true);
                    }
                    if (nextViewAvailable) {
                        nextViewShown = true;
                        nextEpisodeView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Away from the end, the hold is cleared and the next-episode view is hidden.
                endReached = false;
                nextEpisodeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives 1 for landscape or 0 for portrait from the orientation options.
     */
    public interface OrientationChangedListener {
        void onOrientationChanged(int orientation);
    }

    public interface SingleTapListener {
        void onSingleTap();
    }
}
