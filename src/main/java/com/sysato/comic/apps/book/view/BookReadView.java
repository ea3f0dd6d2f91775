/*
 * Renders a paginated text reader as a custom view that turns pages with a horizontal slide.
 * drawPage copies the page on screen into nextBitmap and then paints the lines from
 * BookChapterUtils into currentBitmap, so during a turn the two bitmaps hold the old and the new
 * page. onDraw sizes the bitmaps and re-renders when needsUpdate is set. It then either steps the
 * slide animation or draws both bitmaps at offsetX for a drag in progress. Touch input moves the
 * page model first (tryNext/tryPrevious), then prepareFlip and settleTurn decide whether the slide
 * finishes or is undone.
 */
package com.sysato.comic.apps.book.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.book.fiction.R;
import com.sysato.comic.apps.book.BookReadActivity;
import com.sysato.comic.logics.book.BookChapterUtils;
import com.sysato.comic.logics.book.ChapterTextPaint;
import com.sysato.comic.logics.book.ReaderThemeConfig;

public class BookReadView extends View {
    /**
     * Capacity of charPositions, which stores one x,y pair per character, so a justified line may
     * hold at most 2048 characters.
     */
    private static final int MAX_TEXT_POINTS = 2048 * 2;

    // Global Variables
    private int pageHeight;
    private int pageWidth;
    /**
     * Set whenever the page text must be laid out again; setSize consumes it on the next onDraw by
     * calling drawPage and clearing it.
     */
    private boolean needsUpdate;
    /**
     * While set and offsetX is 0, drawStatic shows nextBitmap (the page that was on screen before
     * the model moved) instead of the freshly rendered currentBitmap.
     */
    private boolean redrawPending;
    /**
     * Set by onSizeChanged so both bitmaps are dropped and rebuilt at the new size; onDraw clears
     * it after one frame.
     */
    private boolean sizeChanged;
    private boolean animating;
    /**
     * Horizontal position of the moving page, kept between -width and 0 by moveOffset; 0 with
     * direction 1 means the old page fully covers the view, -width with direction 0 means the new
     * page is fully off to the left.
     */
    private float offsetX;

    // Global Object
    private Context context;
    private Bitmap currentBitmap;
    private Bitmap nextBitmap;
    private Canvas offscreenCanvas;
    private ColorDrawable background;
    private Drawable shadowDrawable;

    // Helper Variables
    private BookChapterUtils chapterUtils;
    private float[] charPositions = new float[MAX_TEXT_POINTS];
    /**
     * 1 means moving forward to the next page, 0 means moving back; it picks the slide path in
     * drawSlide and the sign used by moveOffset.
     */
    private int direction;
    /**
     * Direction captured by prepareFlip when the page model last moved; settleTurn compares it
     * with the final direction to decide whether the move must be undone.
     */
    private int lastDirection;
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    /**
     * nextLock guards nextBitmap and currentLock guards currentBitmap; each draw of or
     * reallocation of a bitmap happens under its own lock.
     */
    private final Object nextLock = new Object();
    private final Object currentLock = new Object();

    // Touch Event Variables
    private float[] pageBoundaries;
    private float touchX;
    private boolean pageTurning;
    /**
     * Uses the double-tap slop; handleFling only treats a gesture as a swipe when its horizontal
     * travel exceeds it.
     */
    private int touchSlop;
    private boolean moved;
    private float lastX;
    private float lastY;
    private float downY;
    private int shadowWidth;
    /**
     * Time of the last accepted slide; slideToNext and slideToPrevious ignore requests that arrive
     * within 500 ms of it.
     */
    private long lastTurnTime;
    private MotionEvent downEvent;
    private MotionEvent upEvent;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;

    // Interactive Settings
    private boolean supportRecommend = false;
    private boolean recommendShown = false;
    private boolean touchable = true;

    // Message Listeners
    private PageUpdateListener updatePageListener;
    public BookReadActivity.ProgressUpdateListener progressListener;
    private OnTapListener tapListener;
    private BookReadActivity.ChapterChangeListener chapterChangeListener;

    public interface OnTapListener {
        boolean shouldInterceptTouch();
        void onCenterTap();
        void onTouchReleased();
        void onEdgeTap();
        void onRecommendShow();
        void onRecommendDismiss();
    }

    /**
     * context is assigned before init because init reads this.context for the paint, colors and
     * background.
     */
    public BookReadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
        this.needsUpdate = true;
        this.minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    /**
     * Moves the model back one page and, if that worked, starts the slide; flingVelocity is only
     * used for its sign, and a positive value makes settleTurn animate backwards. On failure the
     * listener is asked to open the previous chapter.
     */
    private void slideToPrevious(float flingVelocity) {
        long now = System.currentTimeMillis();
        if (now - lastTurnTime > 500) {
            lastTurnTime = now;
            boolean success = tryPrevious(false);
            if (success) {
                prepareFlip();
                settleTurn(flingVelocity);
            } else {
                notifyChangeChapter(false);
            }
        }
    }

    private void notifyPageUpdated() {
        if (updatePageListener != null) {
            updatePageListener.onPageUpdated();
        }
    }

    private void notifyChangeChapter(boolean isNext) {
        if (chapterChangeListener != null) {
            // The same flag is passed for both listener arguments.
            chapterChangeListener.onChangeChapter(isNext, isNext);
        }
    }

    /**
     * Allocates the bitmap lazily at the current page size, and replaces it when sizeChanged is
     * set so a stale size is never reused.
     */
    private void recreateNextBitmap() {
        if (nextBitmap == null || nextBitmap.isRecycled()) {
            nextBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
        }

        if (sizeChanged) {
            if (nextBitmap != null && !nextBitmap.isRecycled()) {
                nextBitmap.recycle();
            }
            nextBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
        }
    }

    private void recreateCurrentBitmap() {
        if (currentBitmap == null || currentBitmap.isRecycled()) {
            currentBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
        }
        if (sizeChanged) {
            if (currentBitmap != null && !currentBitmap.isRecycled()) {
                currentBitmap.recycle();
            }
            currentBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
        }
    }

    /**
     * Advances the settle animation by one frame and returns false once it is done. Each frame
     * moves half of the remaining distance, with a minimum step of 2 px so it ends: for width
     * 1080, moving forward, offsetX goes 0, -540, -810, -945 and so on until it passes -1080.
     * Going forward, the old page slides left over the new one; going back, the new page slides in
     * from the left over the old one.
     */
    private boolean drawSlide(Canvas canvas) {
        if (direction == 1) {
            float inertia = offsetX + canvas.getWidth();
            // When fewer than 2 px remain, inertia / (inertia / 2) evaluates to 2, so the last
            // step overshoots past -width and ends the loop.
            offsetX -= inertia / (inertia < 2 ? inertia / 2 : 2);
            synchronized (currentLock) {
                canvas.drawBitmap(currentBitmap, 0, 0, null);
            }
            if (offsetX > -canvas.getWidth()) {
                synchronized (nextLock) {
                    canvas.drawBitmap(nextBitmap, offsetX, 0, null);
                }
                drawShadow(canvas);
                // Requesting another frame keeps the animation running until the page has left the
                // screen.
                invalidate();
                return true;
            }
            return false;
        } else {
            // Mirrors the forward case: half of the remaining distance to 0, or 2 px when less
            // than 2 px remain, so offsetX ends up positive and the next frame draws the final
            // page.
            float inertia = Math.abs(offsetX) / (Math.abs(offsetX) < 2 ? Math.abs(offsetX) / 2 : 2);
            offsetX += inertia;
            if (offsetX < 0) {
                synchronized (nextLock) {
                    canvas.drawBitmap(nextBitmap, 0, 0, null);
                }
                synchronized (currentLock) {
                    canvas.drawBitmap(currentBitmap, offsetX, 0, null);
                }
                drawShadow(canvas);
                invalidate();
                return true;
            } else {
                synchronized (currentLock) {
                    canvas.drawBitmap(currentBitmap, 0, 0, null);
                }
                return false;
            }
        }
    }

    @SuppressLint("WrongConstant")
    private void drawPage() {
        ChapterTextPaint textPaint = ChapterTextPaint.getInstance(context);
        textPaint.getFontMetrics(fontMetrics);

        synchronized (nextLock) {
            offscreenCanvas.setBitmap(nextBitmap);
        }
        synchronized (currentLock) {
            recreateCurrentBitmap();
            offscreenCanvas.drawBitmap(currentBitmap, 0, 0, null);
            offscreenCanvas.setBitmap(currentBitmap);
        }
        background.draw(offscreenCanvas);
        offscreenCanvas.save();
        offscreenCanvas.translate(textPaint.paddingLeft, textPaint.paddingTop);

        // With the recommendation page showing, only the background is painted and the listener is
        // told to show its own content instead of text.
        if (supportRecommend) {
            if (recommendShown) {
                if (tapListener != null) {
                    tapListener.onRecommendShow();
                }
                return;
            }
            if (tapListener != null) {
                tapListener.onRecommendDismiss();
            }
        }

        // Lines are read from the start of the current page each time, so re-rendering the same
        // page produces the same output.
        chapterUtils.resetPosition();
        float lineY = 0;
        StringBuilder sb = new StringBuilder();

        while (true) {
            // The returned status is 0 at the end of the page; bit 2 asks for a justified line and
            // bit 4 marks the end of a paragraph.
            byte status = chapterUtils.readNextLine(sb);
            if (status == 0) {
                break;
            }

            boolean isJustify = (status & 2) > 0;
            if (isJustify) {
                // justifyLine fills charPositions with an x,y pair per character, and each
                // character is drawn at its own pair, so index pointIdx advances by 2 per
                // character.
                textPaint.justifyLine(sb, 0, lineY, charPositions);
                char[] chars = sb.toString().toCharArray();
                for (int i = 0, pointIdx = 0; i < sb.length(); i++, pointIdx += 2) {
                    offscreenCanvas.drawText(chars, i, 1, charPositions[pointIdx], charPositions[pointIdx + 1], textPaint);
                }
            } else {
                offscreenCanvas.drawText(sb, 0, sb.length(), 0, lineY, ChapterTextPaint.getInstance(context));
            }

            sb.delete(0, sb.length());
            lineY += textPaint.lineHeight;
            // After a paragraph's last line the larger paragraph spacing is added instead of the
            // normal line spacing, so each row's y is the sum of the heights and gaps above it.
            lineY += (status & 4) > 0 ? textPaint.paragraphSpacing : textPaint.lineSpacing;
        }

        offscreenCanvas.restore();
        if (progressListener != null) {
            progressListener.onUpdate();
        }
    }

    /**
     * Draws the view when no settle animation runs. At offsetX 0 a single page fills the screen;
     * otherwise a drag is in progress and both pages are drawn with the shadow at the moving edge,
     * which side moves depending on the direction recorded when the drag began.
     */
    private void drawStatic(Canvas canvas) {
        if (offsetX == 0) {
            Bitmap bitmap = redrawPending ? nextBitmap : currentBitmap;
            canvas.drawBitmap(bitmap, 0, 0, null);
            return;
        }

        if (lastDirection == 1) {
            if (offsetX < 0) {
                synchronized (currentLock) {
                    canvas.drawBitmap(currentBitmap, 0, 0, null);
                }
                drawShadow(canvas);
            }

            synchronized (nextLock) {
                canvas.drawBitmap(nextBitmap, offsetX, 0, null);
            }
        } else {
            synchronized (nextLock) {
                canvas.drawBitmap(nextBitmap, 0, 0, null);
            }
            if (offsetX > -canvas.getWidth()) {
                synchronized (currentLock) {
                    canvas.drawBitmap(currentBitmap, offsetX, 0, null);
                }
                drawShadow(canvas);
            }
        }
    }

    /**
     * When drawSlide reports the animation finished, offsetX goes back to 0 so the next static
     * frame shows one full page.
     */
    private void drawFrame(Canvas canvas) {
        if (animating) {
            animating = drawSlide(canvas);
            if (!animating) {
                offsetX = 0;
            }
        } else {
            drawStatic(canvas);
        }
    }

    /**
     * Loads saved reader settings, applies text color, size and background to the shared paint,
     * and precomputes the tap columns and shadow resources.
     */
    private void init(Context context) {
        chapterUtils = BookChapterUtils.getInstance();
        ReaderThemeConfig settings = ReaderThemeConfig.getInstance();
        settings.loadSettings();

        chapterUtils.initWithContext(context);
        ChapterTextPaint textPaint = ChapterTextPaint.getInstance(this.context);
        textPaint.setViewport(this.context);
        textPaint.setColor(this.context.getResources().getColor(settings.getTextColor()));
        textPaint.setTextSize(this.context.getResources().getDimension(settings.getFontSizeRes()));
        background = new ColorDrawable(this.context.getResources().getColor(settings.getBackgroundColor()));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        background.setBounds(0, 0, metrics.widthPixels, metrics.heightPixels);
        this.touchSlop = ViewConfiguration.get(context).getScaledDoubleTapSlop();
        this.moved = false;
        this.shadowWidth = getContext().getResources().getDimensionPixelSize(R.dimen.reading_board_page_shadow_width);
        this.shadowDrawable = getContext().getResources().getDrawable(R.drawable.reading_board_page_shadow);
        this.pageBoundaries = new float[3];
        // Integer division before the float conversion: a 1080 px wide display gives boundaries
        // 360, 720 and 1080, while 1081 px gives the same values and a tap at x 1080 or more falls
        // in no column.
        final float columnWidth = context.getResources().getDisplayMetrics().widthPixels / 3;
        for (int i = 0, tempWidth = 1; i < pageBoundaries.length; ++i, ++tempWidth) {
            pageBoundaries[i] = tempWidth * columnWidth;
        }
    }

    /**
     * Runs on every onDraw with the canvas size, so bitmaps and the offscreen canvas exist before
     * anything is drawn, and layout happens at most once per frame while needsUpdate is set.
     */
    private void setSize(int width, int height) {
        pageWidth = width;
        pageHeight = height;
        synchronized (nextLock) {
            recreateNextBitmap();
        }
        synchronized (currentLock) {
            recreateCurrentBitmap();
        }
        if (offscreenCanvas == null) {
            offscreenCanvas = new Canvas();
        }
        if (needsUpdate) {
            drawPage();
            needsUpdate = false;
        }
    }

    /**
     * Treats the gesture as a page swipe when the horizontal travel exceeds the slop and outweighs
     * the vertical travel; a leftward swipe (negative dx) goes to the next page. It still returns
     * true for a long mostly vertical gesture, without turning a page.
     */
    private boolean handleFling(MotionEvent from, MotionEvent to) {
        float dx = to.getX() - from.getX();
        float dy = to.getY() - from.getY();
        float sqrX = dx * dx;
        float sqrY = dy * dy;
        // Comparing squares avoids a square root: with a slop of 100, dx must be beyond ±100 px.
        if (sqrX > touchSlop * touchSlop) {
            if (sqrX > sqrY) {
                if (dx < 0) {
                    slideToNext(dx);
                } else {
                    slideToPrevious(dx);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Places the moving page at its start position: 0 going forward (old page covering the view)
     * or -width going back (new page fully off to the left). Before the first draw there is no
     * canvas and offsetX is left alone.
     */
    private void resetOffset() {
        if (direction == 1) {
            offsetX = 0;
        } else if (offscreenCanvas != null) {
            offsetX = -offscreenCanvas.getWidth();
        }
    }

    /**
     * Puts the shadow just right of the moving page's right edge: with width 1080 and offsetX
     * -300, it starts at x 780.
     */
    private void drawShadow(Canvas canvas) {
        int left = (int) (canvas.getWidth() - Math.abs(offsetX));
        shadowDrawable.setBounds(left, 0, left + shadowWidth, canvas.getHeight());
        shadowDrawable.draw(canvas);
    }

    /**
     * Starts the settle animation and decides its direction. A nonzero velocity decides by its
     * sign alone; with 0 the drag distance decides, completing the turn when more than 20% of the
     * width was dragged. If the result opposes the direction used to move the model, flipPage
     * moves the model back and the page is re-rendered.
     */
    private void settleTurn(float flingVelocity) {
        redrawPending = false;
        animating = true;
        if (flingVelocity > 0) {
            direction = 0;
        } else if (flingVelocity < 0) {
            direction = 1;
        } else {
            if (lastDirection == 1) {
                // Going forward, offsetX counts the dragged distance from 0: with width 1000 and
                // offsetX -150, 150 is not above 200, so direction becomes 0 and the turn is
                // undone.
                direction = Math.abs(offsetX) > offscreenCanvas.getWidth() * 0.2 ? 1 : 0;
            } else {
                // Going back, offsetX starts at -width, so width minus |offsetX| is the distance
                // dragged toward 0.
                direction = (offscreenCanvas.getWidth() - Math.abs(offsetX)) > offscreenCanvas.getWidth() * 0.2 ? 0 : 1;
            }
        }
        if (lastDirection != direction) {
            flipPage();
            needsUpdate = true;
        }
        invalidate();
    }

    /**
     * Forward counterpart of slideToPrevious; a negative flingVelocity makes settleTurn animate
     * forward, and failure asks the listener for the next chapter.
     */
    private void slideToNext(float flingVelocity) {
        long now = System.currentTimeMillis();
        if ((now - lastTurnTime) > 500) {
            lastTurnTime = now;
            boolean success = tryNext(false);
            if (success) {
                prepareFlip();
                settleTurn(flingVelocity);
            } else {
                notifyChangeChapter(true);
            }
        }
    }

    /**
     * Steps back one page and returns whether anything changed. Leaving the recommendation page
     * counts as a successful step back and does not move the chapter model.
     */
    public boolean tryPrevious(boolean shouldInvalidate) {
        direction = 0;
        if (recommendShown) {
            recommendShown = false;
            if (shouldInvalidate) {
                refresh(true);
            }
            return true;
        }

        if (chapterUtils.moveToPreviousPage()) {
            if (shouldInvalidate) {
                refresh(true);
            }
            return true;
        }
        return false;
    }

    public void setThemeColor(int color) {
        ReaderThemeConfig settings = ReaderThemeConfig.getInstance();
        settings.setThemeIndex(color);
        ChapterTextPaint.getInstance(context).setColor(context.getResources().getColor(settings.getTextColor()));
        if (background != null) {
            background.setColor(context.getResources().getColor(settings.getBackgroundColor()));
        }
        refresh(false);
    }

    public void setFontSize(int fontSize) {
        ReaderThemeConfig settings = ReaderThemeConfig.getInstance();
        settings.setFontSizeIndex(fontSize);
        ChapterTextPaint.getInstance(context).setTextSize(context.getResources().getDimension(settings.getFontSizeRes()));
        // The page index is recalculated because the new text size changes how much text fits on a
        // page.
        chapterUtils.updatePageIndex();
        refresh(false);
    }

    public void setDirection(int dir) {
        direction = dir;
    }

    /**
     * Applies a drag delta as a magnitude; the sign comes from direction, and the result is
     * clamped to [-width, 0]. Needs offscreenCanvas, which exists only after the first draw.
     */
    public void moveOffset(float offsetMove) {
        offsetMove = Math.abs(offsetMove);
        if (direction == 1) {
            offsetX -= offsetMove;
            if (offsetX < -offscreenCanvas.getWidth()) {
                offsetX = -offscreenCanvas.getWidth();
            }
        } else {
            offsetX += offsetMove;
            if (offsetX > 0) {
                offsetX = 0;
            }
        }
        invalidate();
    }

    /**
     * Before the first draw nothing is reset and only a redraw is requested. With
     * shouldResetOffset the old page is kept on screen until a slide moves it.
     */
    public void refresh(boolean shouldResetOffset) {
        if (offscreenCanvas != null) {
            if (shouldResetOffset) {
                resetOffset();
                redrawPending = true;
            }
            needsUpdate = true;
        }
        invalidate();
    }

    /**
     * Loads chapter text into the model, seeks to the given position and schedules a re-render.
     */
    public void loadChapter(String text, int indexInSeconds) {
        chapterUtils.appendTextAndSeek(text, indexInSeconds);
        notifyPageUpdated();
        needsUpdate = true;
        invalidate();
    }

    /**
     * Reads the page index after appending the text, then rebuilds the model from this text alone
     * and seeks to one less than that index.
     */
    public void replaceChapter(String text) {
        chapterUtils.appendText(text);
        int seekTo = chapterUtils.getPageIndex();
        seekTo -= 1;
        chapterUtils.reset();
        chapterUtils.appendTextAndSeek(text, seekTo);
        notifyPageUpdated();
        needsUpdate = true;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setSize(canvas.getWidth(), canvas.getHeight());
        drawFrame(canvas);
        sizeChanged = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout (previous height 0) is skipped because onDraw allocates the bitmaps
        // anyway. Only a height change forces new bitmaps and a new layout.
        if (oldh <= 0) {
            return;
        }

        if (h != oldh) {
            sizeChanged = true;
            needsUpdate = true;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) {
            return false;
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (downEvent != null) {
                    downEvent.recycle();
                }
                // A copy is kept because the framework reuses the event object; handleFling later
                // reads its start position.
                downEvent = MotionEvent.obtain(event);
                touchX = event.getX();
                downY = event.getY();
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                // 0 serves as the marker for "no previous move in this gesture", so the first
                // delta is measured from the down position.
                if (lastX == 0) {
                    lastX = touchX;
                }
                float dx = event.getX() - lastX;
                lastX = event.getX();
                if (lastY == 0) {
                    lastY = downY;
                }
                float dy = event.getY() - lastY;
                lastY = event.getY();

                // A drag begins only once per gesture, after 200 ms since the down event and with
                // less than 100 px vertical change in this move; a rightward move goes to the
                // previous page.
                if (!moved && (event.getEventTime() - downEvent.getEventTime()) > 200 && Math.abs(dy) < 100) {
                    moved = true;
                    if (dx > 0) {
                        boolean success = tryPrevious(false);
                        if (success) {
                            pageTurning = true;
                            prepareFlip();
                        } else {
                            pageTurning = false;
                            notifyChangeChapter(false);
                        }
                    } else {
                        boolean success = tryNext(false);
                        if (success) {
                            pageTurning = true;
                            prepareFlip();
                        } else {
                            pageTurning = false;
                            notifyChangeChapter(true);
                        }
                    }
                }
                if (moved && pageTurning) {
                    // Each move sets the direction from its own delta, so dragging back and forth
                    // moves the page either way within the clamp.
                    setDirection(dx > 0 ? 0 : 1);
                    moveOffset(dx);
                }
                return true;
            }

            case MotionEvent.ACTION_CANCEL: {
                moved = false;
                redrawPending = false;
                lastX = 0;
                lastY = 0;
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (tapListener != null && tapListener.shouldInterceptTouch()) {
                    return true;
                }

                // Velocity in pixels per second; either axis below the system minimum fling
                // velocity counts as 0.
                velocityTracker.computeCurrentVelocity(1000);
                int x = (int) Math.abs(velocityTracker.getXVelocity());
                int y = (int) Math.abs(velocityTracker.getYVelocity());

                if (x < minFlingVelocity) {
                    x = 0;
                }
                if (y < minFlingVelocity) {
                    y = 0;
                }

                if (x != 0 || y != 0) {
                    lastX = 0;
                    lastY = 0;
                    MotionEvent newUpEvent = MotionEvent.obtain(event);
                    if (upEvent != null) {
                        upEvent.recycle();
                    }
                    upEvent = newUpEvent;

                    if (!moved) {
                        // Without a drag, the change between the down and up positions decides the
                        // swipe; after a drag, settleTurn(0) decides by the distance dragged.
                        handleFling(downEvent, upEvent);
                    } else if (pageTurning) {
                        settleTurn(0);
                    }

                    notifyPageUpdated();
                    if (tapListener != null) {
                        tapListener.onTouchReleased();
                    }

                    break;
                }

                int segment = -1;
                for (int i = 0; i < pageBoundaries.length; ++i) {
                    // Picks the first column whose right edge lies beyond the down position; at or
                    // past the last edge the tap is ignored.
                    if (touchX < pageBoundaries[i]) {
                        segment = i;
                        break;
                    }
                }
                switch (segment) {
                    case 0: {
                        if (tapListener != null) {
                            tapListener.onEdgeTap();
                        }
                        if (moved && pageTurning) {
                            settleTurn(0);
                        } else {
                            // The value 1 is only a sign that makes settleTurn animate backwards;
                            // slideToNext(-1) below works the same way forward.
                            slideToPrevious(1);
                        }
                        notifyPageUpdated();
                        break;
                    }

                    case 1: {
                        if (tapListener != null) {
                            tapListener.onCenterTap();
                        }
                        if (moved && pageTurning) {
                            settleTurn(0);
                        }
                        break;
                    }

                    case 2: {
                        if (tapListener != null) {
                            tapListener.onEdgeTap();
                        }
                        if (moved && pageTurning) {
                            settleTurn(0);
                        } else {
                            slideToNext(-1);
                        }
                        notifyPageUpdated();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                break;
            }

            default: {
                return false;
            }
        }

        // All gesture state is cleared here after ACTION_UP; a new velocity tracker is obtained on
        // the next event.
        moved = false;
        touchX = 0;
        lastX = 0;
        lastY = 0;
        pageTurning = false;

        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }

        return true;
    }

    /**
     * Frees both page bitmaps and unhooks the shadow drawable; a later draw allocates fresh
     * bitmaps because setSize treats null as missing.
     */
    public void recycleBitmaps() {
        if (shadowDrawable != null) {
            shadowDrawable.setCallback(null);
        }

        synchronized (currentLock) {
            if (currentBitmap != null && !currentBitmap.isRecycled()) {
                currentBitmap.recycle();
                currentBitmap = null;
            }
        }

        synchronized (nextLock) {
            if (nextBitmap != null && !nextBitmap.isRecycled()) {
                nextBitmap.recycle();
                nextBitmap = null;
            }
        }
    }

    public void setChapterName(String name) {
        chapterUtils.setText(name);
        needsUpdate = true;
        invalidate();
    }

    public void setChangeChapterListener(BookReadActivity.ChapterChangeListener l) {
        this.chapterChangeListener = l;
    }

    public void setOnTapListener(OnTapListener listener) {
        tapListener = listener;
    }

    /**
     * Turning support off also hides a recommendation page that is showing and tells the listener
     * to dismiss it.
     */
    public void setSupportRecommend(boolean supportRecommend) {
        if (this.supportRecommend != supportRecommend) {
            if (!supportRecommend) {
                this.recommendShown = false;
                if (tapListener != null) {
                    tapListener.onRecommendDismiss();
                }
            }
            this.supportRecommend = supportRecommend;
        }
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public interface PageUpdateListener {
        public void onPageUpdated();
    }
    public void setUpdatePageListener(PageUpdateListener l) {
        this.updatePageListener = l;
    }

    public void setUpdateProgressAccessible(BookReadActivity.ProgressUpdateListener l) {
        this.progressListener = l;
    }

    /**
     * Called after the model has moved: keeps the old page on screen, puts offsetX at the start of
     * the slide, records the direction and schedules rendering of the new page.
     */
    public void prepareFlip() {
        redrawPending = true;
        resetOffset();
        lastDirection = direction;
        needsUpdate = true;
        invalidate();
    }

    /**
     * Steps forward one page; at the end of the chapter the recommendation page, when supported,
     * counts once as the next page before this returns false.
     */
    public boolean tryNext(boolean shouldInvalidate) {
        direction = 1;
        if (chapterUtils.moveToNextPage()) {
            if (shouldInvalidate) {
                refresh(true);
            }
            return true;
        }
        if (supportRecommend && !recommendShown) {
            recommendShown = true;
            if (shouldInvalidate) {
                refresh(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the model one page in the current direction; settleTurn uses it to cancel a turn whose
     * direction was reversed.
     */
    public boolean flipPage() {
        if (direction == 0) {
            return tryPrevious(false);
        }
        return tryNext(false);
    }
}
