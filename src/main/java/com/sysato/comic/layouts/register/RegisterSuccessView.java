/*
 * Builds a success screen: a picture, an image of text below it and a button below that, each
 * centred horizontally. onMeasure loads the two drawables and measures the button once, then sums
 * their heights and top gaps into viewHeight. It fills three Rects from top to bottom, each
 * starting at the bottom of the one before, and onLayout only applies them. refreshImages and
 * clearDrawableCallbacks are left for the owner to call when the images or drawables are done
 * with.
 */
package com.sysato.comic.layouts.register;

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

public class RegisterSuccessView extends BaseLayout {

    private Rect imageRect;
    private Rect textRect;
    private Rect btnRect;

    private ImageView imageView;
    private ImageView textView;
    private TextView btnView;

    private Drawable btnBackground;
    private Drawable arrowDrawable;

    private int logoWidth;
    private int logoHeight;

    private int textWidth;
    private int textHeight;

    private int btnWidth;
    private int btnHeight;

    private int imagePaddingTop;
    private int textPaddingTop;
    private int btnPaddingTop;

    public RegisterSuccessView(Context context) {
        this(context, null);
    }

    /**
     * Reads textRect.bottom, so it must run after layoutTextRect. The shift halves the free width,
     * e.g. (1080 - 400) >> 1 = 340.
     */
    private void layoutBtnRect() {
        btnRect.left = (screenWidth - btnWidth) >> 1;
        btnRect.right = btnRect.left + btnWidth;
        btnRect.top = textRect.bottom + btnPaddingTop;
        btnRect.bottom = btnRect.top + btnHeight;
    }

    /**
     * Unspecified specs let the button report its natural size, including its text and the arrow
     * drawn above it.
     */
    private void measureBtn() {
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        btnView.measure(widthSpec, heightSpec);
        btnWidth = btnView.getMeasuredWidth();
        btnHeight = btnView.getMeasuredHeight();
    }

    private void layoutImageRect() {
        imageRect.left = (screenWidth - logoWidth) >> 1;
        imageRect.right = imageRect.left + logoWidth;
        imageRect.top = imagePaddingTop;
        imageRect.bottom = imageRect.top + logoHeight;
    }

    /**
     * The size comes from the drawable's intrinsic size rather than a measure pass, so imageRect
     * matches the drawable's own size.
     */
    private void loadImageSize() {
        loadImageBitmap(R.drawable.register_success_image, imageView);
        Drawable logoDrawable = imageView.getDrawable();
        logoWidth = logoDrawable.getIntrinsicWidth();
        logoHeight = logoDrawable.getIntrinsicHeight();
    }

    /**
     * Must run after layoutImageRect, because it starts from imageRect.bottom.
     */
    private void layoutTextRect() {
        textRect.left = (screenWidth - textWidth) >> 1;
        textRect.right = textRect.left + textWidth;
        textRect.top = imageRect.bottom + textPaddingTop;
        textRect.bottom = textRect.top + textHeight;
    }

    private void loadTextSize() {
        loadImageBitmap(R.drawable.register_success_text, textView);
        Drawable logoDrawable = textView.getDrawable();
        textWidth = logoDrawable.getIntrinsicWidth();
        textHeight = logoDrawable.getIntrinsicHeight();
    }

    public RegisterSuccessView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initListeners(Context context){
        Resources resources = context.getResources();
        imagePaddingTop = (int) resources.getDimension(R.dimen.register_success_image_padding_top);
        textPaddingTop = (int) resources.getDimension(R.dimen.register_success_text_padding_top);
        btnPaddingTop = (int) resources.getDimension(R.dimen.register_success_btn_padding_top);
    }

    @Override
    public void initRects(Context context){
        imageRect = new Rect();
        textRect = new Rect();
        btnRect = new Rect();
    }

    @Override
    public void initAttributes(Context context){
        // screenWidth is taken from the display width, not the measure spec. It is therefore
        // non-zero from the start, and the onMeasure guard effectively waits only on viewHeight.
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        window.getDefaultDisplay().getMetrics(dm);
        int vRealWidth = dm.widthPixels;
        screenWidth = vRealWidth;
    }

    @Override
    public void initViews(Context context){
        LayoutInflater.from(context).inflate(R.layout.activity_register_success_view, this);
        imageView = (ImageView) findViewById(R.id.image_view);
        textView = (ImageView) findViewById(R.id.text_view);
        btnView = (TextView) findViewById(R.id.btn_view);
        // The returned background and the arrow are kept in fields so that clearDrawableCallbacks
        // can detach them later.
        btnBackground = setViewBackground(R.drawable.register_success_btn_selector, btnView);
        arrowDrawable = getResources().getDrawable(R.drawable.register_success_arrow);
        btnView.setCompoundDrawablesWithIntrinsicBounds(null, arrowDrawable, null, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        imageView.layout(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
        textView.layout(textRect.left, textRect.top, textRect.right, textRect.bottom);
        btnView.layout(btnRect.left, btnRect.top, btnRect.right, btnRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes and positions are computed only once
        if (screenWidth == 0 || viewHeight == 0) {
            loadImageSize();
            loadTextSize();
            measureBtn();
            // Measures the button again at exactly its natural size, so its measured size matches
            // btnRect.
            int widthSpec = MeasureSpec.makeMeasureSpec(btnWidth, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(btnHeight, MeasureSpec.EXACTLY);
            btnView.measure(widthSpec, heightSpec);
            // The total is the three stacked children plus their top gaps, with no bottom padding,
            // e.g. 600 + 120 + 140 + 80 + 40 + 60 = 1040.
            viewHeight = logoHeight + textHeight + btnHeight + imagePaddingTop
                    + textPaddingTop + btnPaddingTop;
            // The order matters, because each Rect starts from the bottom of the one laid out
            // before it.
            layoutImageRect();
            layoutTextRect();
            layoutBtnRect();
        }
        setMeasuredDimension(screenWidth, viewHeight);
    }

    public final void setBtnClickListener(View.OnClickListener listener) {
        btnView.setOnClickListener(listener);
    }

    public final void refreshImages() {
        recycleImage(imageView);
        recycleImage(textView);
    }

    /**
     * Setting a null callback stops both drawables from calling back into this view to invalidate
     * it.
     */
    public final void clearDrawableCallbacks() {
        btnBackground.setCallback(null);
        arrowDrawable.setCallback(null);
    }
}
