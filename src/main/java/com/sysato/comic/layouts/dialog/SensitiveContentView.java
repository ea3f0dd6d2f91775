/*
 * Lays out a prompt screen by hand as a vertical stack: tips text, a continue button, a centred or
 * view, a skip button and a checkbox. onMeasure measures every child on every pass, then
 * layoutRects places them top to bottom using gaps from resources, and onLayout puts each child
 * into its Rect. Toggling the checkbox writes a boolean through
 * PrefsHelper.setComicSensitivePrompt. The continue and skip actions come from listeners the
 * caller supplies.
 */
package com.sysato.comic.layouts.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;
import com.sysato.comic.logics.PrefsHelper;

public class SensitiveContentView extends BaseLayout implements CompoundButton.OnCheckedChangeListener {
    private Rect tipsRect;
    private TextView tipsText;

    private Rect continueRect;
    private TextView continueButton;

    private Rect skipRect;
    private TextView skipButton;

    private Rect orRect;
    private TextView orView;

    private Rect checkboxRect;
    private CheckBox checkBox;

    /**
     * Sizes from the latest onMeasure; layoutRects reads them, so they must be set before it runs.
     */
    private int tipsWidth;
    private int tipsHeight;

    private int continueWidth;
    private int continueHeight;

    private int skipWidth;
    private int skipHeight;

    private int orWidth;
    private int orHeight;

    private int checkboxWidth;
    private int checkboxHeight;

    /**
     * Spacing in pixels, read from dimension resources in initListeners; continueToOrGap and
     * orToSkipGap come from the same resource.
     */
    private int horizontalPadding;
    private int topPadding;
    private int bottomPadding;
    private int tipsToContinueGap;
    private int continueToOrGap;
    private int orToSkipGap;
    private int skipToCheckboxGap;

    public SensitiveContentView(Context context) {
        super(context);
    }

    @Override
    public void initRects(Context context) {
        tipsRect = new Rect();
        continueRect = new Rect();
        skipRect = new Rect();
        orRect = new Rect();
        checkboxRect = new Rect();
    }

    @Override
    public void initViews(Context context) {
        setBackgroundResource(R.drawable.comic_sensitive_view_bg);
        LayoutInflater.from(context).inflate(R.layout.layout_comic_sensitive_content_view, this);
        tipsText = findViewById(R.id.tips_text);
        continueButton = findViewById(R.id.continue_btn);
        skipButton = findViewById(R.id.skip_btn);
        orView = findViewById(R.id.or_view);
        checkBox = findViewById(R.id.checkbox_btn);
        checkBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked stores false and unchecked stores true, so the stored flag is the inverse of the
        // checkbox; it is written through the inherited context field.
        if (isChecked) {
            PrefsHelper.setComicSensitivePrompt(context, false);
        } else {
            PrefsHelper.setComicSensitivePrompt(context, true);
        }
    }

    @Override
    public void initListeners(Context context) {
        Resources resources = getResources();
        // The cast truncates fractional pixels, so 37.6 becomes 37.
        horizontalPadding = (int) resources.getDimension(R.dimen.padding_38_size);
        topPadding = (int) resources.getDimension(R.dimen.padding_70_size);
        bottomPadding = (int) resources.getDimension(R.dimen.padding_60_size);
        continueToOrGap = (int) resources.getDimension(R.dimen.padding_15_size);
        skipToCheckboxGap = (int) resources.getDimension(R.dimen.padding_40_size);
        tipsToContinueGap = (int) resources.getDimension(R.dimen.padding_50_size);
        orToSkipGap = (int) resources.getDimension(R.dimen.padding_15_size);
    }

    @Override
    public void initAttributes(Context context) {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutView(tipsText, tipsRect);
        layoutView(continueButton, continueRect);
        layoutView(skipButton, skipRect);
        layoutView(orView, orRect);
        layoutView(checkBox, checkboxRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are recomputed on every pass, and the full spec width becomes this view's width.
        screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The tips and both buttons span the width minus the padding on each side, so 1080 minus 2
        // times 57 gives 966; they are measured EXACTLY in width with free height.
        tipsWidth = screenWidth - horizontalPadding * 2;
        tipsText.measure(MeasureSpec.makeMeasureSpec(tipsWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        tipsHeight = tipsText.getMeasuredHeight();

        continueWidth = screenWidth - horizontalPadding * 2;
        continueButton.measure(MeasureSpec.makeMeasureSpec(continueWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        continueHeight = continueButton.getMeasuredHeight();

        skipWidth = screenWidth - horizontalPadding * 2;
        skipButton.measure(MeasureSpec.makeMeasureSpec(skipWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        skipHeight = skipButton.getMeasuredHeight();

        // The or view and the checkbox take their natural size.
        measureUnspecified(orView);
        orWidth = orView.getMeasuredWidth();
        orHeight = orView.getMeasuredHeight();

        measureUnspecified(checkBox);
        checkboxWidth = checkBox.getMeasuredWidth();
        checkboxHeight = checkBox.getMeasuredHeight();

        // Fixes each child at the size just recorded, and layoutRects then uses the same numbers.
        measureView(tipsText, tipsWidth, tipsHeight);
        measureView(continueButton, continueWidth, continueHeight);
        measureView(orView, orWidth, orHeight);
        measureView(skipButton, skipWidth, skipHeight);
        measureView(checkBox, checkboxWidth, checkboxHeight);

        // Must follow the measurements above, since every rect is built from the sizes just
        // recorded and from screenWidth.
        layoutRects();

        // The five child heights plus top and bottom padding and the four gaps; heights 200, 120,
        // 40, 120 and 60, paddings 105 and 90, and gaps 75, 22, 22 and 60 total 914.
        viewHeight = tipsHeight + continueHeight + orHeight + skipHeight + checkboxHeight +
                topPadding + bottomPadding + tipsToContinueGap + continueToOrGap + orToSkipGap + skipToCheckboxGap;

        setMeasuredDimension(screenWidth, viewHeight);
    }

    private void layoutRects() {
        tipsRect.top = topPadding;
        tipsRect.left = horizontalPadding;
        tipsRect.right = tipsRect.left + tipsWidth;
        tipsRect.bottom = tipsRect.top + tipsHeight;

        continueRect.left = horizontalPadding;
        continueRect.right = continueRect.left + continueWidth;
        continueRect.top = tipsRect.bottom + tipsToContinueGap;
        continueRect.bottom = continueRect.top + continueHeight;

        orRect.top = continueRect.bottom + continueToOrGap;
        orRect.bottom = orRect.top + orHeight;
        // Centres the or view horizontally; with width 1080 and an or width of 60 its left edge is
        // 510, and integer division drops any half pixel.
        orRect.left = (screenWidth - orWidth) / 2;
        orRect.right = orRect.left + orWidth;

        skipRect.left = horizontalPadding;
        skipRect.right = skipRect.left + skipWidth;
        skipRect.top = orRect.bottom + orToSkipGap;
        skipRect.bottom = skipRect.top + skipHeight;

        checkboxRect.left = horizontalPadding;
        checkboxRect.right = checkboxRect.left + checkboxWidth;
        // The checkbox sits at the left padding, one skipToCheckboxGap below the skip button, and
        // is the last item before bottomPadding.
        checkboxRect.top = skipRect.bottom + skipToCheckboxGap;
        checkboxRect.bottom = checkboxRect.top + checkboxHeight;
    }

    public void setContinueClickListener(OnClickListener listener) {
        continueButton.setOnClickListener(listener);
    }

    public void setSkipClickListener(OnClickListener listener) {
        skipButton.setOnClickListener(listener);
    }
}
