/*
 * Lays out one entry of a personal-center function list: a square icon on the left, a name centred
 * beside it, a prompt icon at the right edge with a prompt title to its left, and a one-pixel
 * divider along the bottom. The first onMeasure, while viewHeight is zero, computes sizes and
 * Rects. onLayout copies those Rects onto the children. setData fills the name, description and
 * icon from an ApiMyCenterItem and shows the prompt icon when the item's updateTime is later than
 * the time PrefsHelper returns for its id. The remaining setters change the prompt title's text,
 * colour and visibility.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.ApiMyCenterResult;

import app.selection.AppUtils;
import app.image.ImageLoader;

public class PersonFunctionItemView extends BaseLayout {
    private ImageView coverView;
    private TextView nameView;
    private ImageView dividingLineView;
    private TextView promptTitleView;
    private ImageView promptView;

    private Rect coverRect;
    private Rect nameRect;
    private Rect dividingLineRect;
    private Rect promptTitleRect;
    private Rect promptRect;
    private Rect trailingRect;

    private int coverWidth;
    private int coverHeight;
    private int nameWidth;
    private int nameHeight;
    private int iconWidth;
    private int iconHeight;
    private int promptTitleWidth;
    private int promptTitleHeight;
    private int trailingWidth;
    private int trailingHeight;

    private int coverPaddingLeft;
    private int coverPaddingTop;
    private int coverPaddingBottom;
    private int namePaddingLeft;
    private int promptPaddingRight;
    private int promptTitlePaddingRight;
    /**
     * Despite the names, promptWidth and promptHeight size the dividing line, not the prompt icon.
     */
    private int promptWidth;
    private int promptHeight;
    private int paddingSmall;

    public PersonFunctionItemView(Context context) {
        this(context, null);
    }

    public PersonFunctionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.list_item_selector);
    }

    private void layoutCover() {
        coverRect.left = coverPaddingLeft;
        coverRect.right = coverRect.left + coverWidth;
        coverRect.top = coverPaddingTop;
        coverRect.bottom = coverRect.top + coverHeight;
    }

    /**
     * The icon is 8 percent of the screen width and square. Example: 1080 gives 0.1 * 1080 * 0.8 =
     * 86.4, truncated to 86.
     */
    private void computeCoverSize() {
        coverWidth = (int) (0.1 * screenWidth * 0.8);
        coverHeight = coverWidth;
    }

    /**
     * The left edge works out to coverPaddingLeft + namePaddingLeft + coverWidth, the same as
     * nameRect.left, so the line starts under the name. Its bottom is exactly viewHeight.
     */
    private void layoutDividingLine() {
        dividingLineRect.right = screenWidth;
        dividingLineRect.left = dividingLineRect.right - promptWidth;
        dividingLineRect.bottom = viewHeight;
        dividingLineRect.top = dividingLineRect.bottom - promptHeight;
    }


    /**
     * Needs coverWidth, so computeCoverSize must run first.
     */
    private void computePromptSize() {
        promptWidth = screenWidth - coverPaddingLeft - namePaddingLeft - coverWidth;
        promptHeight = 1;
    }

    /**
     * Centres the name on the icon. Example: coverHeight 86 and nameHeight 40 give an offset of
     * (86 - 40) >> 1 = 23 below the icon's top.
     */
    private void layoutName() {
        nameRect.left =  coverPaddingLeft + namePaddingLeft + coverWidth;
        nameRect.right = nameRect.left + nameWidth;
        nameRect.top = coverRect.top + ((coverHeight - nameHeight) >> 1);
        nameRect.bottom = nameRect.top + nameHeight;
    }

    private void measureName() {
        nameView.measure(View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        nameHeight = nameView.getMeasuredHeight();
        nameWidth =  nameView.getMeasuredWidth();
    }

    /**
     * Right-aligned with promptPaddingRight and centred on the whole row height, which includes
     * the divider pixel; needs viewHeight set first.
     */
    private void layoutPromptIcon() {
        promptRect.right = screenWidth - promptPaddingRight;
        promptRect.left = promptRect.right - iconWidth;
        promptRect.top = (viewHeight - iconHeight) >> 1;
        promptRect.bottom = promptRect.top + iconHeight;
    }

    /**
     * Must run before measurePromptTitle, which subtracts iconWidth from the title's cap.
     */
    private void loadIconSize() {
        Drawable drawable = promptView.getDrawable();
        iconWidth = drawable.getIntrinsicWidth();
        iconHeight = drawable.getIntrinsicHeight();
    }

    private void measurePromptTitle() {
        promptTitleView.measure(View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        promptTitleWidth = promptTitleView.getMeasuredWidth();
        // the prompt title may take at most two thirds of the width, less its paddings and the icon
        int maxWidth = ((screenWidth << 1) / 3) - (promptTitlePaddingRight << 1) - iconWidth;
        // Example: screenWidth 1080, promptTitlePaddingRight 20 and iconWidth 24 give 720 - 40 -
        // 24 = 656, so a longer natural width is cut to 656.
        if (promptTitleWidth > maxWidth) {
            promptTitleWidth = maxWidth;
        }
        promptTitleHeight = promptTitleView.getMeasuredHeight();
    }

    /**
     * Sits promptTitlePaddingRight left of the icon and is centred on the row, so layoutPromptIcon
     * must run first.
     */
    private void layoutPromptTitle() {
        promptTitleRect.right = promptRect.left - promptTitlePaddingRight;
        promptTitleRect.left = promptTitleRect.right - promptTitleWidth;
        promptTitleRect.top = (viewHeight - promptTitleHeight) >> 1;
        promptTitleRect.bottom = promptTitleRect.top + promptTitleHeight;
    }

    private void layoutTrailing() {
        trailingRect.left = nameRect.right + paddingSmall;
        trailingRect.right = trailingRect.left + trailingWidth;
        trailingRect.top = (viewHeight - trailingHeight) >> 1;
        trailingRect.bottom = trailingRect.top + trailingHeight;
    }

    /**
     * Despite the name, this only loads padding dimensions, truncated to whole pixels.
     */
    @Override
    public void initListeners(Context context) {
        final Resources resources = context.getResources();
        coverPaddingLeft = (int) resources.getDimension(R.dimen.person_function_cover_padding_left);
        coverPaddingTop = (int) resources.getDimension(R.dimen.person_function_cover_padding_top);
        coverPaddingBottom = (int) resources.getDimension(R.dimen.person_function_cover_padding_bottom);
        namePaddingLeft = (int) resources.getDimension(R.dimen.person_function_name_padding_left);
        promptPaddingRight = (int) resources.getDimension(R.dimen.person_function_prompt_padding_right);
        promptTitlePaddingRight = (int) resources.getDimension(R.dimen.person_function_prompt_title_padding_right);
        paddingSmall = (int) resources.getDimension(R.dimen.padding_small);
    }

    @Override
    public void initRects(Context context) {
        coverRect = new Rect();
        nameRect = new Rect();
        new Rect();
        dividingLineRect = new Rect();
        promptTitleRect = new Rect();
        promptRect = new Rect();
        trailingRect = new Rect();
    }

    @Override
    public void initAttributes(Context context) {
        // Sets the width used for all sizes; it comes from the display, and the row reports it
        // whatever width the parent offers.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.activity_person_function_item_view, this);

        promptTitleView = (TextView) findViewById(R.id.person_prompt_title_view);
        coverView = (ImageView) findViewById(R.id.person_funtion_image);
        nameView = (TextView) findViewById(R.id.person_funtion_text);
        dividingLineView = (ImageView) findViewById(R.id.person_function_line_view);
        promptView = (ImageView) findViewById(R.id.person_prompt_view);
   }

   public final ImageView getCoverView() {
       return coverView;
   }

    public final TextView getNameView() {
        return nameView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        coverView.layout(coverRect.left, coverRect.top, coverRect.right, coverRect.bottom);
        nameView.layout(nameRect.left, nameRect.top, nameRect.right, nameRect.bottom);

        dividingLineView.layout(dividingLineRect.left, dividingLineRect.top,
                dividingLineRect.right, dividingLineRect.bottom);
        promptTitleView.layout(promptTitleRect.left, promptTitleRect.top,
                promptTitleRect.right, promptTitleRect.bottom);
        promptView.layout(promptRect.left, promptRect.top, promptRect.right, promptRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Order matters here: coverWidth feeds computePromptSize, iconWidth feeds
        // measurePromptTitle, viewHeight must be set before the layout calls, and
        // layoutPromptTitle reads promptRect from layoutPromptIcon.
        if (screenWidth == 0 || viewHeight == 0) {
            computeCoverSize();
            measureName();
            computePromptSize();
            loadIconSize();
            measurePromptTitle();

            // Example: paddings 20 and 20, icon 86 and divider 1 give a row height of 127.
            viewHeight = coverPaddingTop + coverPaddingBottom + coverHeight + promptHeight;

            layoutCover();
            layoutName();
            layoutTrailing();
            layoutDividingLine();
            layoutPromptIcon();
            layoutPromptTitle();
        }

        // Runs on every pass but with the sizes captured on the first pass, so prompt text set
        // later is shown in that original box.
        measureView(promptTitleView, promptTitleWidth, promptTitleHeight);
        setMeasuredDimension(screenWidth, viewHeight);
    }


    /**
     * items must not be null. Empty fields leave the view's earlier text or image in place.
     */
    public final void setData(ApiMyCenterResult.ApiMyCenterItem items) {
        if (!TextUtils.isEmpty(items.title)) {
            nameView.setText(items.title);
        }
        if (!TextUtils.isEmpty(items.description)) {
            promptTitleView.setText(items.description);
        }
        if (!TextUtils.isEmpty(items.image)) {
            ImageLoader.display(items.image, coverView, R.mipmap.app_icon);
        }
        // The prompt icon shows only when updateTime is strictly later; an equal time hides it.
        long time = PrefsHelper.getUserCenterTime(context, items.id);
        setPrompt(items.updateTime > time);
    }

    /**
     * A positive time turns the prompt title gray and shows the formatted date. Zero or less only
     * switches the colour to green and leaves the text unchanged.
     */
    public final void setExpireTime(long time) {
        if (time > 0) {
            setPromptTextColor(getResources().getColor(R.color.person_sign_gray_color));
            String month = AppUtils.formatDate(time);
            promptTitleView.setText(getResources().getString(R.string.person_month_card_last_text, month));
        } else {
            setPromptTextColor(getResources().getColor(R.color.green_text_color));
        }
    }

    /**
     * A positive count shows both the icon and the count text; zero or less hides both with GONE.
     */
    public final void setPrompt(int count) {
        if (count > 0) {
            setPrompt(true);
            promptTitleView.setText(context.getResources().getString(R.string.person_prompt_text, count));
            promptTitleView.setVisibility(View.VISIBLE);
        } else {
            promptTitleView.setVisibility(View.GONE);
            setPrompt(false);
        }
    }

    public final void setPrompt(boolean visible) {
        if (visible) {
            promptView.setVisibility(View.VISIBLE);
        } else {
            promptView.setVisibility(View.GONE);
        }
    }

    public final void setPromptTextColor(int color) {
        promptTitleView.setTextColor(color);
    }

    public final void setPromptTitleText(String text) {
        promptTitleView.setText(text);
    }

    public final void setPromptTitleText(SpannableString text) {
        promptTitleView.setText(text);
    }

    public final void setPromptTitleText(int id) {
        promptTitleView.setText(id);
    }

    /**
     * Takes a colour resource id and resolves it, whereas setPromptTextColor expects an already
     * resolved colour value.
     */
    public final void setPromptTitleTextColor(int color) {
        promptTitleView.setTextColor(getResources().getColor(color));
    }
}
