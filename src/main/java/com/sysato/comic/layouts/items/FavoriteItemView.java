/*
 * Lays out one list row by hand: a cover image on the left, with title, status icon, actor and
 * episode texts stacked to its right, an update icon at the top right and a one-pixel divider
 * along the bottom. onMeasure computes every size and rectangle once, while screenWidth or
 * viewHeight is still zero, and stores them in Rect fields. onLayout then places each child in its
 * stored rect. The measure pass relies on the screen width from initAttributes, the dimensions
 * from initListeners, the rects from initRects and the children from initViews. The setters change
 * the texts, the cover image and the update flag, and the flag decides the title width.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

import app.image.ImageLoader;

public class FavoriteItemView extends BaseLayout {

    /**
     * 封面左边距
     */
    private int coverPaddingLeft;
    /**
     * 封面上方边距
     */
    private int coverPaddingTop;
    /**
     * 封面底边距
     */
    private int coverPaddingBottom;
    /**
     * 文字左边距
     */
    private int textPaddingLeft;
    /**
     * 演员距离标题的距离
     */
    private int actorPaddingTop;
    /**
     * 集数距离演员距离
     */
    private int episodePaddingTop;

    /**
     * Gap used in cover sizing: four times this value is taken off the screen width before
     * dividing by 3.3.
     */
    private int coverPadding;

    /**
     * 距离右边距离
     */
    private int likePaddingRight;

    /**
     * 是否已经更新
     */
    private boolean updated;

    /**
     * 更新图标距离右边的距离
     */
    private int updatePaddingRight;

    /**
     * Cover size, derived from the screen width in computeCoverSize; the row height follows from
     * coverHeight.
     */
    private int coverWidth;
    private int coverHeight;

    /**
     * Title height is the title's natural height; its width is the space right of the cover,
     * chosen by updated.
     */
    private int titleWidth;
    private int titleHeight;

    private int actorWidth;
    private int actorHeight;

    private int episodeWidth;
    private int episodeHeight;

    /**
     * The divider runs from the cover's right edge to the screen edge and is one pixel tall.
     */
    private int dividerWidth;
    private int dividerHeight;

    /**
     * Intrinsic size of the update icon drawable; it is taken off the title width when updated is
     * set.
     */
    private int updateWidth;
    private int updateHeight;

    /**
     * 状态图标尺寸
     */
    private int statusWidth;
    private int statusHeight;
    /**
     * Child bounds in this view's coordinates, filled in onMeasure and only read by onLayout.
     */
    private Rect coverRect;
    private Rect statusRect;
    private Rect titleRect;
    private Rect actorRect;
    private Rect episodeRect;
    private Rect dividingLineRect;
    private Rect updateRect;
    private ImageView coverView;
    private ImageView statusView;
    private TextView titleView;
    private TextView actorView;
    private TextView episodeView;
    private ImageView dividingLineView;
    private ImageView updateView;

    public FavoriteItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundResource(R.drawable.list_item_selector);
    }

    @Override
    public void initAttributes(Context context) {
        // Screen width in pixels from the default display; it becomes this row's measured width
        // and the base of every horizontal size.
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
    }

    @Override
    public void initListeners(Context context) {
        Resources resources = context.getResources();
        // getDimension returns pixels as a float; the int cast drops the fraction.
        coverPaddingLeft = (int) resources.getDimension(R.dimen.category_item_cover_padding_left);
        coverPaddingTop = (int) resources.getDimension(R.dimen.category_item_cover_padding_top);
        coverPaddingBottom = (int) resources.getDimension(R.dimen.category_item_cover_padding_bottom);

        textPaddingLeft = (int) resources.getDimension(R.dimen.category_item_text_padding_left);
        actorPaddingTop = (int) resources.getDimension(R.dimen.category_item_actor_padding_top);
        episodePaddingTop = (int) resources.getDimension(R.dimen.category_item_episode_padding_top);

        likePaddingRight = (int) resources.getDimension(R.dimen.category_item_like_padding_right);
        coverPadding = (int) resources.getDimension(R.dimen.cover_padding);

        updatePaddingRight = (int) resources.getDimension(R.dimen.favorite_update_padding_right);
    }

    @Override
    public void initRects(Context context) {
        coverRect = new Rect();
        statusRect = new Rect();
        titleRect = new Rect();
        actorRect = new Rect();
        episodeRect = new Rect();
        dividingLineRect = new Rect();
        updateRect = new Rect();
    }


    @Override
    public void initViews(Context context) {

        // Children are inflated straight into this view, so the ids looked up below have to exist
        // in that layout, or the fields stay null and onMeasure throws.
        LayoutInflater.from(context).inflate(R.layout.activity_favorite_item_view, this);

        coverView = (ImageView) findViewById(R.id.cover_view);
        statusView = (ImageView) findViewById(R.id.status_view);
        dividingLineView = (ImageView) findViewById(R.id.dividing_line_view);
        episodeView = (TextView) findViewById(R.id.episode_view);
        titleView = (TextView) findViewById(R.id.title_view);

        actorView = (TextView) findViewById(R.id.actor_view);
        updateView = (ImageView) findViewById(R.id.favorite_update_view);
    }

    private void computeCoverSize() {
        // Example: screenWidth 1080 and coverPadding 10 give (1080 - 40) / 3.3 = 315.15, truncated
        // to 315; height is 315 * 420 / 320 = 413.4, truncated to 413, a 320:420 width-to-height
        // ratio.
        coverWidth = (int) ((screenWidth - (coverPadding << 2)) / 3.3f);
        coverHeight = (int) (coverWidth * 420 / 320f);
    }

    private void layoutCoverRect() {
        // Needs computeCoverSize first; the cover is offset from the top-left corner by its
        // paddings.
        coverRect.left = coverPaddingLeft;
        coverRect.right = coverRect.left + coverWidth;
        coverRect.top = coverPaddingTop;
        coverRect.bottom = coverRect.top + coverHeight;
    }

    private void layoutTitleRect() {
        // The title starts textPaddingLeft right of the cover and shares its top; measureTitle
        // must already have set titleWidth and titleHeight.
        titleRect.left = coverRect.right + textPaddingLeft;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.top = coverRect.top;
        titleRect.bottom = titleRect.top + titleHeight;
    }

    private void loadStatusIconSize() {

        // Without a drawable the previous status size is kept, which is zero on the first pass, so
        // the status view then gets an empty rect.
        Drawable iconDrawable = statusView.getDrawable();

        if (iconDrawable != null) {
            statusWidth = iconDrawable.getIntrinsicWidth();
            statusHeight = iconDrawable.getIntrinsicHeight();
        }
    }

    private void layoutStatusRect() {
        // Status sits right after the title, centred on the title's vertical midpoint: title top
        // 20, bottom 60 and icon height 24 give top (80 - 24) / 2 = 28 and bottom 52, each 12 in
        // from the title edges.
        statusRect.left = titleRect.right;
        statusRect.right = statusRect.left + statusWidth;

        int extraHeight = (titleRect.bottom + titleRect.top - statusHeight) >> 1;
        statusRect.top = extraHeight;
        statusRect.bottom = statusRect.top + statusHeight;
    }

    private void layoutActorRect() {
        // Actor text lies actorPaddingTop below the title, left-aligned with it, at its natural
        // size.
        actorRect.top = actorPaddingTop + titleRect.bottom;
        actorRect.bottom = actorRect.top + actorHeight;

        actorRect.left = titleRect.left;
        actorRect.right = actorRect.left + actorWidth;
    }

    private void layoutEpisodeRect() {
        // Episode text follows the same pattern below the actor, so layoutActorRect must run
        // first.
        episodeRect.left = titleRect.left;
        episodeRect.right = episodeRect.left + episodeWidth;
        episodeRect.top = actorRect.bottom + episodePaddingTop;
        episodeRect.bottom = episodeRect.top + episodeHeight;
    }

    private void measureTitle() {

        // Measuring without limits yields the title's natural height; its natural width is
        // discarded and replaced by the space left in the row.
        titleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                , MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleHeight = titleView.getMeasuredHeight();

        if (updated) {
            // With the update icon shown, the title stops at the icon's left edge, so updateWidth
            // must already be loaded: 1080 - 30 - 315 - 20 - 30 - 48 = 637 for 30 px paddings, a
            // 20 px text gap and a 48 px icon.
            titleWidth = screenWidth - coverPaddingLeft - coverWidth - textPaddingLeft - updatePaddingRight - updateWidth;
        } else {
            // Otherwise the title stops likePaddingRight from the right edge: 1080 - 30 - 315 - 20
            // - 30 = 685 with the same numbers.
            titleWidth = screenWidth - coverPaddingLeft - coverWidth - textPaddingLeft - likePaddingRight;
        }
    }

    private void measureActor() {
        // Actor and episode keep their natural width and height from an unconstrained measure;
        // long text is not narrowed to fit the row.
        actorView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                , MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        actorWidth = actorView.getMeasuredWidth();
        actorHeight = actorView.getMeasuredHeight();
    }

    private void measureEpisode() {
        episodeView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                , MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        episodeWidth = episodeView.getMeasuredWidth();
        episodeHeight = episodeView.getMeasuredHeight();
    }

    private void computeDividerSize() {
        // The width equals everything right of the cover, so layoutDividerRect puts the left edge
        // at coverPaddingLeft + coverWidth, under the cover's right side.
        dividerWidth = screenWidth - coverPaddingLeft - coverWidth;
        dividerHeight = 1;
    }

    private void layoutDividerRect() {
        // The divider fills the last pixel row, so viewHeight must be final before this runs.
        dividingLineRect.right = screenWidth;
        dividingLineRect.left = dividingLineRect.right - dividerWidth;
        dividingLineRect.bottom = viewHeight;
        dividingLineRect.top = dividingLineRect.bottom - dividerHeight;
    }

    private void loadUpdateIconSize() {
        // Unlike the status icon there is no null check here: the update view needs a drawable, or
        // this throws.
        Drawable updateDrawable = updateView.getDrawable();

        updateWidth = updateDrawable.getIntrinsicWidth();
        updateHeight = updateDrawable.getIntrinsicHeight();
    }

    private void layoutUpdateRect() {
        // The update icon is pinned to the top-right corner, updatePaddingRight in from the edge.
        updateRect.right = screenWidth - updatePaddingRight;
        updateRect.left = updateRect.right - updateWidth;
        updateRect.top = 0;
        updateRect.bottom = updateRect.top + updateHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The l, t, r and b arguments are ignored; each child goes into the rect computed in
        // onMeasure.
        coverView.layout(coverRect.left, coverRect.top, coverRect.right, coverRect.bottom);
        titleView.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
        statusView.layout(statusRect.left, statusRect.top, statusRect.right, statusRect.bottom);
        actorView.layout(actorRect.left, actorRect.top, actorRect.right, actorRect.bottom);
        episodeView.layout(episodeRect.left, episodeRect.top, episodeRect.right, episodeRect.bottom);
        dividingLineView.layout(dividingLineRect.left, dividingLineRect.top, dividingLineRect.right, dividingLineRect.bottom);
        updateView.layout(updateRect.left, updateRect.top, updateRect.right, updateRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // viewHeight is zero until the first pass, so the geometry is computed once; later passes
        // reuse the cached rects and ignore both measure specs.
        if (screenWidth == 0 || viewHeight == 0) {
            // 布局宽度、高度
            computeCoverSize();
            // The update icon size comes first because measureTitle takes it off the title width
            // when updated is set.
            loadUpdateIconSize();

            updateView.measure(MeasureSpec.makeMeasureSpec(updateWidth, MeasureSpec.EXACTLY)
                    , MeasureSpec.makeMeasureSpec(updateHeight, MeasureSpec.EXACTLY));

            measureTitle();
            // Each child is measured twice: once unconstrained for its natural size, then exactly
            // at the size kept for layout.
            titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY)
                    , MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));

            loadStatusIconSize();

            statusView.measure(MeasureSpec.makeMeasureSpec(statusWidth, MeasureSpec.EXACTLY)
                    , MeasureSpec.makeMeasureSpec(statusHeight, MeasureSpec.EXACTLY));

            measureActor();
            actorView.measure(MeasureSpec.makeMeasureSpec(actorWidth, MeasureSpec.EXACTLY)
                    , MeasureSpec.makeMeasureSpec(actorHeight, MeasureSpec.EXACTLY));

            measureEpisode();
            episodeView.measure(MeasureSpec.makeMeasureSpec(episodeWidth, MeasureSpec.EXACTLY)
                    , MeasureSpec.makeMeasureSpec(episodeHeight, MeasureSpec.EXACTLY));

            computeDividerSize();
            dividingLineView.measure(MeasureSpec.makeMeasureSpec(dividerWidth, MeasureSpec.EXACTLY)
                    , MeasureSpec.makeMeasureSpec(dividerHeight, MeasureSpec.EXACTLY));

            // The row height comes from the cover alone, e.g. 20 + 413 + 20 + 1 = 454; the text
            // heights do not change it.
            viewHeight = coverPaddingTop + coverHeight + coverPaddingBottom + dividerHeight;

            // Order matters: the title depends on the cover, status and actor on the title,
            // episode on the actor, and the divider on viewHeight.
            layoutCoverRect();
            layoutTitleRect();
            layoutStatusRect();
            layoutActorRect();
            layoutEpisodeRect();
            layoutDividerRect();
            layoutUpdateRect();
        }

        // The measured width is always the screen width, whatever the parent offers.
        setMeasuredDimension(screenWidth, viewHeight);
    }

    public final void setActor(String actor) {
        actorView.setText(actor);
    }

    public final void setCover(String url) {
        ImageLoader.display(url, this.coverView, R.drawable.list_default_cover);
    }

    public final void setTitle(String source) {
        titleView.setText(source);
    }

    public final void setUpdateFlag(int flag) {

        // Only flag 1 shows the update icon; every other value hides it. The title width that
        // depends on updated is recomputed only in onMeasure while screenWidth or viewHeight is
        // zero.
        switch (flag) {
            case 1:
                updated = true;
                updateView.setVisibility(VISIBLE);
                break;
            default:
                updateView.setVisibility(GONE);
                updated = false;
                break;
        }
        resetLayout();
    }
}
