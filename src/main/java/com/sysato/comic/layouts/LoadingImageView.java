/*
 * Custom ImageView that plays a twelve-frame loading animation by drawing one frame bitmap at a
 * fixed offset. While the view is attached, frameRunnable reposts itself every 33 ms. On each run
 * it picks a frame from frameIndex, takes it from a soft-reference cache or decodes it, and
 * requests a redraw; onDraw then draws the frame and advances frameIndex. The size comes from the
 * constructor, not the measure specs, and the frame is centred in it. Detaching stops the loop,
 * empties the cache and rewinds to the first frame.
 */
package com.sysato.comic.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import androidx.appcompat.widget.AppCompatImageView;

import com.book.fiction.R;

import java.lang.ref.SoftReference;

/**
 * Dynamic loading view
 */
public class LoadingImageView extends AppCompatImageView {

    /**
     * Frames play in array order, and the index wraps around to the first frame.
     */
    private static final int LOADING_FRAMES[] = {R.drawable.light_loading_one, R.drawable.light_loading_two, R.drawable.light_loading_three,
            R.drawable.light_loading_four, R.drawable.light_loading_five, R.drawable.light_loading_six, R.drawable.light_loading_seven,
            R.drawable.light_loading_eight, R.drawable.light_loading_nine, R.drawable.light_loading_ten, R.drawable.light_loading_eleven,
            R.drawable.light_loading_twelve};

    private Paint paint = new Paint();

    private int frameIndex;

    private Bitmap currentBitmap;

    private int viewWidth;
    private int viewHeight;

    /**
     * These are static, so every instance shares the frame size set by whichever constructor last
     * decoded the first frame.
     */
    private static int imageWidth;
    private static int imageHeight;

    // drawing offset
    private int offsetX;
    private int offsetY;

    private Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            // For example, frameIndex 14 gives 14 % 12 = 2, the third frame. frameIndex advances
            // only in onDraw, so a skipped draw picks the same frame again.
            int imageIndex = frameIndex % LOADING_FRAMES.length;
            if (bitmapCache == null) {
                bitmapCache = new SparseArray<>();
            }

            // The garbage collector may clear a soft reference, so a null from get() falls through
            // to decoding the frame again.
            SoftReference<Bitmap> reference = bitmapCache.get(imageIndex, null);
            if (reference != null) {
                currentBitmap = reference.get();
            } else {
                currentBitmap = null;
            }

            if (currentBitmap == null) {
                currentBitmap = BitmapFactory.decodeResource(getResources(), LOADING_FRAMES[imageIndex]);
                bitmapCache.put(imageIndex, new SoftReference<Bitmap>(currentBitmap));
            }

            LoadingImageView.this.postInvalidate();
            // Reposts itself about 30 times a second until onDetachedFromWindow removes it.
            LoadingImageView.this.postDelayed(frameRunnable, 33);
        }
    };

    // a simple cache for decoded frame bitmaps
    private SparseArray<SoftReference<Bitmap>> bitmapCache = new SparseArray<>();

    /**
     * When this constructor is used alone, as in XML inflation, viewWidth and viewHeight stay 0,
     * so onMeasure reports a 0 by 0 size.
     */
    public LoadingImageView(Context context, AttributeSet set) {
        super(context, set);
    }

    public LoadingImageView(Context context) {
        this(context, null);

        // The first frame is decoded only to read its size and is recycled right away; every frame
        // is assumed to share that size.
        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.light_loading_one);
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();

        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        viewWidth = displayMetrics.widthPixels;
        viewHeight = imageHeight * 3;

        // Shifting by one halves the spare space. For example, a screen 1080 wide and a frame 120
        // square give offsetX 480; viewHeight is 360, so offsetY is 120.
        offsetX = (viewWidth - imageWidth) >> 1;
        offsetY = (viewHeight - imageHeight) >> 1;
    }

    public LoadingImageView(Context context, final int width, final int height) {
        this(context, null);

        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.light_loading_one);
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();

        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        viewWidth = width;
        viewHeight = height;

        offsetX = (width - imageWidth) >> 1;
        offsetY = (height - imageHeight) >> 1;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        post(frameRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (bitmapCache != null) {
            bitmapCache.clear();
        }

        removeCallbacks(frameRunnable);
        // Starts the animation from the first frame on the next attach.
        frameIndex = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            canvas.drawBitmap(currentBitmap, offsetX, offsetY, paint);
            // The counter goes up per actual draw, not per timer tick.
            frameIndex++;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; the size is the one fixed in the constructor.
        setMeasuredDimension(viewWidth, viewHeight);
    }
}
