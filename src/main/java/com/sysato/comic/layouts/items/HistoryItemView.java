/*
 * Lays out one history list row by hand: a cover image on the left, a title with a status icon to
 * its right, actor and episode lines under the title, a play-record line level with the cover's
 * bottom, and a one-pixel divider at the foot. onMeasure works out every child's size and writes
 * pixel positions into the Rect fields. onLayout only copies those Rects onto the children, so a
 * measure pass must fill them before any layout. Sizes derive from the display width read in
 * initAttributes and from dimension resources read in initListeners. The full computation runs
 * while viewHeight is zero, and later passes keep the cached row height.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

import app.player.util.PlayerPrefs;
import app.image.ImageLoader;

public class HistoryItemView extends BaseLayout {

    private ImageView coverView;
    private ImageView statusView;
    private ImageView dividingLineView;
    private TextView titleView;
    private TextView actorView;
    private TextView episodeView;
    private TextView recordView;

    /**
     * Child boxes in this view's coordinates, written by the layout helpers during onMeasure and
     * read by onLayout; textRect is the title's box and anchors the status icon and the actor,
     * episode and record lines.
     */
    private Rect coverRect;
    private Rect statusRect;
    private Rect textRect;
    private Rect actorRect;
    private Rect episodeRect;
    private Rect dividingRect;
    private Rect recordRect;

    /**
     * Pixel sizes for each child, filled by the measure and compute helpers before the matching
     * layout helper reads them.
     */
    private int coverWidth;
    private int coverHeight;
    private int titleWidth;
    private int titleHeight;
    private int actorWidth;
    private int actorHeight;
    private int episodeWidth;
    private int episodeHeight;
    private int dividingWidth;
    private int dividingHeight;
    private int statusWidth;
    private int statusHeight;
    private int recordWidth;
    private int recordHeight;

    /**
     * Dimension resources converted to whole pixels in initListeners; coverPadding feeds only the
     * cover-width formula.
     */
    private int coverPaddingLeft;
    private int coverPaddingTop;
    private int coverPaddingBottom;
    private int textPaddingLeft;
    private int actorPaddingTop;
    private int episodePaddingTop;
    private int likePaddingRight;
    private int coverPadding;

    public HistoryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.list_item_selector);
    }

    /**
     * Only the title's height comes from its own measurement. Its width is whatever remains right
     * of the cover after the left padding, the text gap and the right padding, so the title gets
     * that width whatever its text length.
     */
    private void measureTitle() {
        titleView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        titleWidth = screenWidth - coverPaddingLeft - coverWidth - textPaddingLeft - likePaddingRight;
        titleHeight = titleView.getMeasuredHeight();
    }

    /**
     * Reads textRect, so layoutTitle must run first; the actor line starts at the title's left
     * edge, actorPaddingTop below it.
     */
    private void layoutActor() {
        actorRect.top = actorPaddingTop + textRect.bottom;
        actorRect.left = textRect.left;
        actorRect.bottom = actorRect.top + actorHeight;
        actorRect.right = actorRect.left + actorWidth;
    }

    private void measureActor() {
        actorView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        actorWidth = actorView.getMeasuredWidth();
        actorHeight = actorView.getMeasuredHeight();
    }

    private void layoutCover() {
        coverRect.left = coverPaddingLeft;
        coverRect.right = coverRect.left + coverWidth;
        coverRect.top = coverPaddingTop;
        coverRect.bottom = coverRect.top + coverHeight;
    }

    /**
     * Example: screenWidth 1080 and coverPadding 10 give (1080 - 40) / 3.3 = 315.15, truncated to
     * 315, and a height of 1.3125 * 315 = 413.4375, truncated to 413.
     */
    private void computeCoverSize() {
        // about 3.3 covers per screen width, height at a 1:1.3125 ratio
        coverWidth = (int) ((screenWidth - (coverPadding << 2)) / 3.3f);
        coverHeight = (int) (1.3125f * coverWidth);
    }

    /**
     * Stacks under actorRect, so layoutActor must run before this.
     */
    private void layoutEpisode() {
        episodeRect.left = textRect.left;
        episodeRect.right = episodeRect.left + episodeWidth;
        episodeRect.top = actorRect.bottom + episodePaddingTop;
        episodeRect.bottom = episodeRect.top + episodeHeight;
    }

    private void measureEpisode() {
        episodeView.measure(View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        episodeWidth = episodeView.getMeasuredWidth();
        episodeHeight = episodeView.getMeasuredHeight();
    }

    /**
     * Needs viewHeight already set. Because dividingWidth is screenWidth minus coverPaddingLeft
     * and coverWidth, the left edge falls exactly at coverRect.right. The line covers the pixel
     * row just above the bottom edge.
     */
    private void layoutDividingLine() {
        dividingRect.right = screenWidth;
        dividingRect.left = dividingRect.right - dividingWidth;
        dividingRect.bottom = viewHeight - 1;
        dividingRect.top = dividingRect.bottom - dividingHeight;
    }

    private void computeDividingSize() {
        dividingWidth = screenWidth - coverPaddingLeft - coverWidth;
        dividingHeight = 1;
    }

    /**
     * Bottom-aligned to the cover and grown upward by the record's own height, so it needs
     * layoutCover first.
     */
    private void layoutRecord() {
        recordRect.left = textRect.left;
        recordRect.right = recordRect.left + recordWidth;

        recordRect.bottom = coverRect.bottom ;
        recordRect.top = recordRect.bottom - recordHeight;
    }

    private void measureRecord() {
        recordView.measure(View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        recordWidth = recordView.getMeasuredWidth();
        recordHeight = recordView.getMeasuredHeight();
    }

    /**
     * Starts where the title's box ends and is centred on the title's height. Example: title top
     * 20 and bottom 60 with statusHeight 16 give (80 - 16) >> 1 = 32, so the icon spans 32 to 48
     * with its centre at 40.
     */
    private void layoutStatus() {
        statusRect.left = textRect.right;
        statusRect.right = statusRect.left + statusWidth;
        statusRect.top = (textRect.top + textRect.bottom - statusHeight) >> 1;
        statusRect.bottom = statusRect.top + statusHeight;

    }

    /**
     * With no drawable the size fields keep their previous values, which are 0 on the first pass,
     * so the icon is then measured as 0 by 0.
     */
    private void loadStatusSize() {

        Drawable drawable = statusView.getDrawable();
        if (drawable != null) {
            statusWidth = drawable.getIntrinsicWidth();
            statusHeight = drawable.getIntrinsicHeight();
        }
    }


    private void layoutTitle() {
        textRect.left = coverRect.right + textPaddingLeft;
        textRect.top = coverRect.top;
        textRect.right = textRect.left + titleWidth;
        textRect.bottom = textRect.top + titleHeight;
    }

    /**
     * Despite the name, this only loads padding dimensions; the int casts drop any fractional
     * pixel.
     */
    @Override
    public void initListeners(Context context) {
        final Resources resources = context.getResources();

        coverPaddingLeft = (int) resources.getDimension(R.dimen.category_item_cover_padding_left);
        coverPaddingTop = (int) resources.getDimension(R.dimen.category_item_cover_padding_top);
        coverPaddingBottom = (int) resources.getDimension(R.dimen.category_item_cover_padding_bottom);
        textPaddingLeft = (int) resources.getDimension(R.dimen.category_item_text_padding_left);
        actorPaddingTop = (int) resources.getDimension(R.dimen.category_item_actor_padding_top);
        episodePaddingTop = (int) resources.getDimension(R.dimen.category_item_episode_padding_top);
        likePaddingRight = (int) resources.getDimension(R.dimen.category_item_like_padding_right);
        coverPadding = (int) resources.getDimension(R.dimen.cover_padding);
    }

    @Override
    public void initRects(Context context) {
        coverRect = new Rect();
        statusRect = new Rect();
        textRect = new Rect();
        actorRect = new Rect();
        episodeRect = new Rect();
        dividingRect = new Rect();
        recordRect = new Rect();
    }

    @Override
    public void initAttributes(Context context) {
        // The width comes from the default display rather than from a measure spec, so the row
        // always claims the full display width.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.activity_history_item_view, this);

        coverView = (ImageView) findViewById(R.id.cover_view);
        statusView = (ImageView) findViewById(R.id.status_view);
        dividingLineView = (ImageView) findViewById(R.id.dividing_line_view);
        episodeView = (TextView) findViewById(R.id.episode_view);
        titleView = (TextView) findViewById(R.id.title_view);
        actorView = (TextView) findViewById(R.id.actor_view);
        recordView = (TextView) findViewById(R.id.record_view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        coverView.layout(coverRect.left, coverRect.top, coverRect.right, coverRect.bottom);
        titleView.layout(textRect.left, textRect.top, textRect.right, textRect.bottom);
        statusView.layout(statusRect.left, statusRect.top, statusRect.right, statusRect.bottom);
        actorView.layout(actorRect.left, actorRect.top, actorRect.right, actorRect.bottom);
        episodeView.layout(episodeRect.left, episodeRect.top, episodeRect.right, episodeRect.bottom);

        dividingLineView.layout(dividingRect.left, dividingRect.top,
                dividingRect.right, dividingRect.bottom);

        recordView.layout(recordRect.left, recordRect.top, recordRect.right, recordRect.bottom);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // This block runs while viewHeight is still 0, normally only on the first pass. Later
        // passes reuse the cached height and re-measure only the actor, episode and record
        // text.
        if (screenWidth == 0 || viewHeight == 0) {
            computeCoverSize();
            measureTitle();

            // After measureTitle, the title is measured again at the exact computed width and its
            // wrap-content height.
            titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));

            loadStatusSize();
            statusView.measure(MeasureSpec.makeMeasureSpec(statusWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(statusHeight, MeasureSpec.EXACTLY));

            measureActor();
            actorView.measure(MeasureSpec.makeMeasureSpec(actorWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(actorHeight, MeasureSpec.EXACTLY));

            measureEpisode();
            episodeView.measure(MeasureSpec.makeMeasureSpec(episodeWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(episodeHeight, MeasureSpec.EXACTLY));

            computeDividingSize();
            dividingLineView.measure(MeasureSpec.makeMeasureSpec(dividingWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dividingHeight, MeasureSpec.EXACTLY));

            measureRecord();
            recordView.measure(MeasureSpec.makeMeasureSpec(recordWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(recordHeight, MeasureSpec.EXACTLY));

            // Row height is independent of the text. Example: top padding 12, cover 413, bottom
            // padding 12 and the 1-pixel divider give 438.
            viewHeight = coverPaddingTop + coverHeight + coverPaddingBottom + dividingHeight;

            // Order matters: title needs coverRect, status needs textRect, actor needs textRect,
            // episode needs actorRect, and record needs coverRect.
            layoutCover();
            layoutTitle();
            layoutStatus();
            layoutActor();
            layoutEpisode();
            layoutDividingLine();
            layoutRecord();
        } else {
            // Title, status and divider keep their first-pass sizes and positions, so a title set
            // later is still drawn in the box measured for the first title.
            measureActor();
            actorView.measure(MeasureSpec.makeMeasureSpec(actorWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(actorHeight, MeasureSpec.EXACTLY));

            measureEpisode();
            episodeView.measure(MeasureSpec.makeMeasureSpec(episodeWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(episodeHeight, MeasureSpec.EXACTLY));

            measureRecord();
            recordView.measure(MeasureSpec.makeMeasureSpec(recordWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(recordHeight, MeasureSpec.EXACTLY));

            layoutActor();
            layoutEpisode();
            layoutRecord();
        }

        // Both values are cached, so the parent's specs never change the row's size.
        setMeasuredDimension(screenWidth, viewHeight);
    }

    public final void setActor(String actor) {
        actorView.setText(actor);
    }

    public final void setCover(String image) {
        ImageLoader.display(image, coverView, R.drawable.list_default_cover);
    }

    public final void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * The shown text is whatever PlayerPrefs.formatPlayRecord returns for this record value. A
     * width change is picked up because every measure pass re-measures the record line.
     */
    public void setVideoHistory(int record) {
        String playRecord = PlayerPrefs.formatPlayRecord(context, record);
        recordView.setText(playRecord);
    }
}
