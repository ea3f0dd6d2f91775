/*
 * Page view with a SimpleDraweeView that fills its whole measured size, a centred error image with
 * a message under it, and a watermark in the bottom-right corner. onMeasure recomputes sizes and
 * bounds only when the spec's width or height changes. It caches them in fields and in the
 * rectangles made by initRects, then measures every child to its cached size. onLayout only places
 * the children at those rectangles, so the error views sit centred on top of the image.
 */
package com.sysato.comic.layouts.items.reader;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sysato.comic.layouts.BaseLayout;

public class ReadComicItemView extends BaseLayout {
    public SimpleDraweeView comicImageView;

    private int imageWidth;
    private int imageHeight;

    public TextView errorTextView;
    public ImageView errorImageView;

    private int errorTextWidth;
    private int errorTextHeight;
    private int errorImageWidth;
    private int errorImageHeight;

    private Rect imageBounds;
    private Rect errorTextBounds;
    private Rect errorImageBounds;

    /* watermark position */
    public ImageView waterMarkView;

    private Rect watermarkBounds;
    /**
     * Loaded once in the constructor and used only for its intrinsic size when placing the
     * watermark view.
     */
    private Drawable watermarkDrawable;
    private int watermarkWidth;
    private int watermarkHeight;

    /**
     * Constructor for layout
     *
     * @param context
     * @param attrs
     */
    public ReadComicItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        watermarkDrawable = getResources().getDrawable(R.drawable.logo_watermark);


    }

    public ReadComicItemView(Context context) {
        this(context, null);
    }

    /*
    *
    * (non-Javadoc)
    *
    * @see com.sysato.comic.layouts.BaseLayout#onLayout(boolean, int, int, int, int)
    */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Positions all come from onMeasure; nothing is calculated here.
        layoutView(comicImageView, imageBounds);
        layoutView(errorImageView, errorImageBounds);
        layoutView(errorTextView, errorTextBounds);
        layoutView(waterMarkView, watermarkBounds);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int _screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        int _viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // init size information
        if (screenWidth != _screenWidth || viewHeight != _viewHeight) {
            screenWidth = _screenWidth;
            viewHeight = _viewHeight;

            // init image size
            imageWidth = screenWidth;
            imageHeight = viewHeight;

            // The error image view needs a drawable at this point, because the drawable's
            // intrinsic size sets the error bounds; a null one would throw here.
            Drawable drawable = errorImageView.getDrawable();
            errorImageWidth = drawable.getIntrinsicWidth();
            errorImageHeight = drawable.getIntrinsicHeight();

            errorTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            errorTextWidth = errorTextView.getMeasuredWidth();
            errorTextHeight = errorTextView.getMeasuredHeight();

            watermarkWidth = watermarkDrawable.getIntrinsicWidth();
            watermarkHeight = watermarkDrawable.getIntrinsicHeight();

            // The watermark takes its intrinsic size in the bottom-right corner. Example: a 1080
            // by 1920 view with a 200 by 80 watermark gives left 880 and top 1840.
            watermarkBounds.right = screenWidth;
            watermarkBounds.left = screenWidth - watermarkWidth;
            watermarkBounds.bottom = viewHeight;
            watermarkBounds.top = viewHeight - watermarkHeight;

            // layout image view. image item full filling it
            imageBounds.left = 0;
            imageBounds.right = imageWidth;
            imageBounds.top = 0;
            imageBounds.bottom = imageHeight;

            // layout error image, not resized
            errorImageBounds.left = (screenWidth - errorImageWidth) / 2;
            errorImageBounds.right = errorImageBounds.left + errorImageWidth;
            // The error image and text are centred together as one block. Example: height 1920, an
            // image 200 tall and text 60 tall give image top (1920 - 200 - 60) / 2 = 830, image
            // bottom 1030, and text from 1030 to 1090.
            errorImageBounds.top = (viewHeight - errorImageHeight - errorTextHeight) / 2;
            errorImageBounds.bottom = errorImageBounds.top + errorImageHeight;

            // layout error text
            errorTextBounds.left = (screenWidth - errorTextWidth) / 2;
            errorTextBounds.right = errorTextBounds.left + errorTextWidth;
            errorTextBounds.top = errorImageBounds.bottom;
            errorTextBounds.bottom = errorTextBounds.top + errorTextHeight;
        }

        // Children are measured on every pass, even when the cached sizes did not change.
        measureView(errorImageView, errorImageWidth, errorImageHeight);
        measureView(errorTextView, errorTextWidth, errorTextHeight);

        measureView(comicImageView, imageWidth, imageHeight);
        measureView(waterMarkView, watermarkWidth, watermarkHeight);


        // Reports exactly the spec sizes, whatever the spec mode.
        setMeasuredDimension(screenWidth, viewHeight);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sysato.comic.layouts.BaseLayout#initRects(Context)
     */
    @Override
    public void initRects(Context context) {
        // onMeasure writes into these rectangles, so they must exist before the first measure
        // pass.
        imageBounds = new Rect();
        errorImageBounds = new Rect();
        errorTextBounds = new Rect();
        watermarkBounds = new Rect();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sysato.comic.layouts.BaseLayout#initAttributes(Context)
     */
    @Override
    public void initAttributes(Context context) {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sysato.comic.layouts.BaseLayout#initViews(Context)
     */
    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.activity_read_comic_item_view, this);

        this.waterMarkView = (ImageView) findViewById(R.id.bottom_water_mark_view);

        this.comicImageView = (SimpleDraweeView) findViewById(R.id.comic_image_view);
        this.errorImageView = (ImageView) findViewById(R.id.comic_error_image_view);
        this.errorTextView = (TextView) findViewById(R.id.comic_error_text_view);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sysato.comic.layouts.BaseLayout#initListeners(Context)
     */
    @Override
    public void initListeners(Context context) {
    }

}
