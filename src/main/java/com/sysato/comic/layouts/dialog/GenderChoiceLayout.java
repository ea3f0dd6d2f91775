/*
 * Builds a picker panel with a title, a background image, a looping three-row wheel filled from a
 * string array, and confirm and cancel buttons, all sized and placed by hand instead of by a
 * layout. Its init hooks load the dimensions, allocate the rects and inflate and configure the
 * views. On a measure pass where screenWidth or viewHeight is still zero, onMeasure computes every
 * child's size and rect from the padding and the children's natural sizes and caches them in
 * fields. Every pass then measures each child to its cached size, and onLayout places each child
 * at its rect. Callers attach click listeners to the two buttons and read the selected index with
 * getCurrentPosition.
 */
package com.sysato.comic.layouts.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;
import com.sysato.comic.view.wheelview.adapter.ArrayWheelAdapter;
import com.sysato.comic.view.wheelview.widget.WheelView;

import java.util.Arrays;
import java.util.List;

public class GenderChoiceLayout extends BaseLayout {
    private WheelView genderWheel;
    private TextView sureView;
    private ImageView backgroundView;
    private TextView titleView;
    private TextView cancelView;
    /**
     * Inset used around the edges and between title, wheel and buttons, loaded from a dimension
     * resource.
     */
    private int padding;
    /**
     * Floor for both button widths, so short labels still give a button at least this wide.
     */
    private int minButtonWidth;
    private Rect wheelRect;
    private int wheelWidth;
    private int wheelHeight;
    private int contentWidth;
    private int contentHeight;
    private Rect titleRect;
    private int titleWidth;
    private int titleHeight;
    private Rect sureRect;
    private int sureWidth;
    private int sureHeight;
    private int cancelWidth;
    private int cancelHeight;
    private Rect backgroundRect;
    private Rect cancelRect;

    public GenderChoiceLayout(Context context) {
        this(context, null);
    }

    private WheelView.WheelStyle getWheelViewStyle() {
        WheelView.WheelStyle style = new WheelView.WheelStyle();
        // Scales the wheel's text to 1.4 and leaves its background transparent.
        style.textScale = 1.4f;
        style.backgroundColor = android.R.color.transparent;
        return style;
    }

    public GenderChoiceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initAttributes(Context context) {
    }

    @Override
    public void initListeners(Context context) {
        Resources resources = context.getResources();
        this.padding = (int) resources.getDimension(R.dimen.dialog_padding);
        this.minButtonWidth = (int) resources.getDimension(R.dimen.dialog_btn_min_width);
    }

    @Override
    public void initRects(Context context) {
        // Allocated once here and refilled by onMeasure, so layout reuses the same objects.
        this.backgroundRect = new Rect();
        this.titleRect = new Rect();
        this.wheelRect = new Rect();
        this.sureRect = new Rect();
        this.cancelRect = new Rect();
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dialog_person_sex_choice, this);
        this.sureView = (TextView) findViewById(R.id.sure_view);
        this.backgroundView = (ImageView) findViewById(R.id.bg_view);
        this.genderWheel = (WheelView) findViewById(R.id.gender_choice_view);
        this.titleView = (TextView) findViewById(R.id.title_view);
        this.cancelView = (TextView) findViewById(R.id.cancel_view);
        // The wheel shows three rows of these entries and wraps from the last back to the first.
        List list = Arrays.asList(getResources().getStringArray(R.array.change_sex));
        this.genderWheel.setWheelData(list);
        this.genderWheel.setWheelSize(3);
        this.genderWheel.setLoop(true);
        this.genderWheel.setSkin(WheelView.WheelSkin.None);
        this.genderWheel.setStyle(getWheelViewStyle());
        this.genderWheel.setWheelAdapter(new ArrayWheelAdapter<>(context));
    }

    public int getCurrentPosition() {
        // The index refers to the change_sex array order set in initViews.
        return this.genderWheel.getCurrentPosition();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Uses the rects cached in onMeasure and ignores the bounds passed in.
        layoutView(this.titleView, this.titleRect);
        layoutView(this.backgroundView, this.backgroundRect);
        layoutView(this.genderWheel, this.wheelRect);
        layoutView(this.sureView, this.sureRect);
        layoutView(this.cancelView, this.cancelRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The geometry is computed only once; after the first pass both values are non-zero, so
        // later passes reuse the cached sizes even if the width spec changes.
        if (this.screenWidth == 0 || this.viewHeight == 0) {
            this.screenWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Measuring with no constraint gives each child's natural size, which the lines after
            // it read.
            measureUnspecified(this.titleView);
            this.titleWidth = this.titleView.getMeasuredWidth();
            this.titleHeight = this.titleView.getMeasuredHeight();
            measureUnspecified(this.genderWheel);
            // The wheel spans the width minus padding on each side; centred below, its left edge
            // lands at padding.
            this.wheelWidth = this.screenWidth - (this.padding * 2);
            // The wheel's area is three times its unconstrained measured height.
            this.wheelHeight = this.genderWheel.getMeasuredHeight() * 3;
            measureUnspecified(this.sureView);
            this.sureWidth = Math.max(this.sureView.getMeasuredWidth(), this.minButtonWidth);
            this.sureHeight = this.sureView.getMeasuredHeight();
            measureUnspecified(this.cancelView);
            this.cancelWidth = Math.max(this.cancelView.getMeasuredWidth(), this.minButtonWidth);
            this.cancelHeight = this.cancelView.getMeasuredHeight();
            this.contentWidth = this.screenWidth;
            // The four paddings sit above the title, between title and wheel, between wheel and
            // buttons, and below the buttons. Example: title 60, wheel 450, buttons 48 and 44,
            // padding 16 give 60 + 450 + 48 + 64 = 622.
            this.contentHeight = (this.titleHeight + this.wheelHeight) + (Math.max(this.sureHeight, this.cancelHeight) + (this.padding * 4));
            this.viewHeight = this.contentHeight;
            this.backgroundRect.left = 0;
            this.backgroundRect.right = this.contentWidth;
            this.backgroundRect.top = 0;
            this.backgroundRect.bottom = this.contentHeight;
            this.titleRect.left = this.padding;
            this.titleRect.right = this.titleWidth + this.padding;
            this.titleRect.top = this.padding;
            this.titleRect.bottom = this.titleHeight + this.padding;
            this.wheelRect.left = (this.screenWidth - this.wheelWidth) / 2;
            this.wheelRect.right = this.wheelRect.left + this.wheelWidth;
            this.wheelRect.top = this.titleRect.bottom + this.padding;
            this.wheelRect.bottom = this.wheelRect.top + this.wheelHeight;
            // The confirm button sits in the bottom-right corner, inset by padding.
            this.sureRect.right = this.backgroundRect.right - this.padding;
            this.sureRect.left = this.sureRect.right - this.sureWidth;
            this.sureRect.bottom = this.backgroundRect.bottom - this.padding;
            this.sureRect.top = this.sureRect.bottom - this.sureHeight;
            // Cancel sits left of confirm with padding between them and shares its bottom edge;
            // with width 1080, padding 16 and confirm 200 wide, confirm spans 864 to 1064 and
            // cancel ends at 848.
            this.cancelRect.right = this.sureRect.left - this.padding;
            this.cancelRect.left = this.cancelRect.right - this.cancelWidth;
            this.cancelRect.bottom = this.sureRect.bottom;
            this.cancelRect.top = this.cancelRect.bottom - this.cancelHeight;
        }
        // Each pass measures every child to its cached size, so each child gets exactly the size
        // its rect expects.
        measureView(this.titleView, this.titleWidth, this.titleHeight);
        measureView(this.backgroundView, this.contentWidth, this.contentHeight);
        measureView(this.genderWheel, this.wheelWidth, this.wheelHeight);
        measureView(this.sureView, this.sureWidth, this.sureHeight);
        measureView(this.cancelView, this.cancelWidth, this.cancelHeight);
        // The height reported is the computed content height, whatever the height spec allows.
        setMeasuredDimension(this.screenWidth, this.viewHeight);
    }

    public void setCancelClickListener(OnClickListener listener) {
        // The buttons exist only after initViews has run, so these setters need a fully
        // constructed layout.
        this.cancelView.setOnClickListener(listener);
    }

    public void setSureClickListener(OnClickListener listener) {
        this.sureView.setOnClickListener(listener);
    }
}
