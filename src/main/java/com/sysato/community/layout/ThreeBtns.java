/*
 * Shows a row of three equal buttons spanning the screen width, each with an icon stacked above a
 * title and centred inside its button. measureContent fixes the sizes: images come from dimension
 * resources, titles from their natural size, and buttons from screen-relative values.
 * layoutContent places each slot at an offset of buttonWidth times its index, and onMeasure and
 * onLayout apply those sizes and rects to the children. setData fills up to three slots from
 * banner columns, and each button opens its column's URL and records a tracking event.
 */
package com.sysato.community.layout;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.community.models.HomeBanner;
import com.sysato.community.view.BaseLayout;

import app.melsano.MelsaNo;
import app.image.ImageLoader;
import app.image.DefaultDisplayer;
import app.common.tracking.EventTracker;

import java.util.ArrayList;
import java.util.List;

public class ThreeBtns extends BaseLayout {
    private Button leftButton, centerButton, rightButton;
    private TextView title1, title2, title3;
    private ImageView image1, image2, image3;
    private Rect title1Rect, title2Rect, title3Rect;
    private Rect image1Rect, image2Rect, image3Rect;
    private Rect leftButtonRect, centerButtonRect, rightButtonRect;
    private int title1Width, title2Width, title3Width;
    private int title1Height, title2Height, title3Height;
    private int image1Width, image2Width, image3Width;
    private int image1Height, image2Height, image3Height;
    private int buttonWidth, buttonHeight;
    /**
     * These three lists hold the views in slot order (left, centre, right), so setData can address
     * a slot by its column index.
     */
    private List<Button> buttons;
    private List<ImageView> images;
    private List<TextView> titles;
    private List<HomeBanner.Columns> columns;
    private int columnCount;
    private Context context2;

    public ThreeBtns(Context context, AttributeSet attrs) {
        super(context, attrs);
        context2 = context;
        View.inflate(context, R.layout.community_layout_three_btns, this);
        title1 = (TextView) findView(R.id.tv_title1);
        title2 = (TextView) findView(R.id.tv_title2);
        title3 = (TextView) findView(R.id.tv_title3);
        image1 = (ImageView) findView(R.id.iv_image1);
        image2 = (ImageView) findView(R.id.iv_image2);
        image3 = (ImageView) findView(R.id.iv_image3);
        leftButton = (Button) findView(R.id.btn_left);
        centerButton = (Button) findView(R.id.btn_center);
        rightButton = (Button) findView(R.id.btn_right);
        images = new ArrayList<>();
        images.add(image1);
        images.add(image2);
        images.add(image3);
        titles = new ArrayList<>();
        titles.add(title1);
        titles.add(title2);
        titles.add(title3);
        buttons = new ArrayList<>();
        buttons.add(leftButton);
        buttons.add(centerButton);
        buttons.add(rightButton);
    }

    @Override
    public void setupViews() {
        title1Rect = new Rect();
        title2Rect = new Rect();
        title3Rect = new Rect();
        image1Rect = new Rect();
        image2Rect = new Rect();
        image3Rect = new Rect();
        leftButtonRect = new Rect();
        centerButtonRect = new Rect();
        rightButtonRect = new Rect();
    }

    @Override
    public void layoutContent(boolean changed, int l, int t, int r, int b) {
        int titleLeftStep = 0;
        int titleTopStep = 0;

        // The buttons tile the row left to right with no gaps: slot i spans i * buttonWidth to (i
        // + 1) * buttonWidth.
        leftButtonRect.left = titleLeftStep;
        leftButtonRect.right = titleLeftStep + buttonWidth;
        leftButtonRect.top = titleTopStep;
        leftButtonRect.bottom = titleTopStep + buttonHeight;

        centerButtonRect.left = titleLeftStep + buttonWidth;
        centerButtonRect.right = titleLeftStep + buttonWidth + buttonWidth;
        centerButtonRect.top = titleTopStep;
        centerButtonRect.bottom = titleTopStep + buttonHeight;

        rightButtonRect.left = titleLeftStep + buttonWidth * 2;
        // This is left + buttonWidth, which equals 3 * buttonWidth.
        rightButtonRect.right = titleLeftStep + buttonWidth + buttonWidth * 2;
        rightButtonRect.top = titleTopStep;
        rightButtonRect.bottom = titleTopStep + buttonHeight;

        // Each image and title is centred horizontally within its own slot, using that child's
        // measured width.
        image1Rect.left = titleLeftStep + (buttonWidth - image1Width) / 2;
        image1Rect.right = image1Rect.left + image1Width;
        /**
         *  image和title一起展示，在Button中居中
         */
        image1Rect.top = (buttonHeight - image1Height - title1Height - paddingSmall) / 2;
        image1Rect.bottom = image1Rect.top + image1Height;

        title1Rect.left = titleLeftStep + (buttonWidth - title1Width) / 2;
        title1Rect.right = title1Rect.left + title1Width;
        // The title sits paddingSmall below the image. For example, with a button height of 179,
        // an image of 60, a title of 40 and a padding of 10, the image top is (179 - 60 - 40 - 10)
        // / 2 = 34 and the title top is 34 + 60 + 10 = 104.
        title1Rect.top = image1Rect.bottom + paddingSmall;
        title1Rect.bottom = title1Rect.top + title1Height;

        // Slot 2 uses the same formulas as slot 1, shifted right by one buttonWidth.
        image2Rect.left = titleLeftStep + (buttonWidth - image2Width) / 2 + buttonWidth;
        image2Rect.right = image2Rect.left + image2Width;
        image2Rect.top = (buttonHeight - image2Height - title2Height - paddingSmall) / 2;
        image2Rect.bottom = image2Rect.top + image2Height;

        title2Rect.left = titleLeftStep + (buttonWidth - title2Width) / 2 + buttonWidth;
        title2Rect.right = title2Rect.left + title2Width;
        title2Rect.top = image2Rect.bottom + paddingSmall;
        title2Rect.bottom = title2Rect.top + title2Height;

        // Slot 3 is shifted by two buttonWidths.
        image3Rect.left = titleLeftStep + (buttonWidth - image3Width) / 2 + buttonWidth * 2;
        image3Rect.right = image3Rect.left + image3Width;
        image3Rect.top = (buttonHeight - image3Height - title3Height - paddingSmall) / 2;
        image3Rect.bottom = image3Rect.top + image3Height;

        title3Rect.left = titleLeftStep + (buttonWidth - title3Width) / 2 + buttonWidth * 2;
        title3Rect.right = title3Rect.left + title3Width;
        title3Rect.top = image3Rect.bottom + paddingSmall;
        title3Rect.bottom = title3Rect.top + title3Height;

    }

    @Override
    public void measureContent() {
        image1Width = image2Width = image3Width = (int) getResources().getDimension(R.dimen.three_image_width);
        image1Height = image2Height = image3Height = (int) getResources().getDimension(R.dimen.three_image_height);

        // Titles are measured without constraints, so a long name keeps its full width even if
        // that is wider than its button.
        measureUnspecified(title1);
        title1Width = title1.getMeasuredWidth();
        title1Height = title1.getMeasuredHeight();

        measureUnspecified(title2);
        title2Width = title2.getMeasuredWidth();
        title2Height = title2.getMeasuredHeight();
        measureUnspecified(title3);
        title3Width = title3.getMeasuredWidth();
        title3Height = title3.getMeasuredHeight();

        // Integer division can leave up to 2 pixels unused on the right; a width of 1081 gives
        // buttons of 360 that cover 1080.
        buttonWidth = (screenWidth / 3);
        // The height scales with the screen height; 1920 gives 1920 * 120 / 1281 = 179.86,
        // truncated to 179.
        buttonHeight = screenHeight * 120 / 1281;
        // The row's height is exactly one button height, which the stacked image and title must
        // fit inside.
        measuredHeight = buttonHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutChild(leftButton, leftButtonRect);
        layoutChild(centerButton, centerButtonRect);
        layoutChild(rightButton, rightButtonRect);
        layoutChild(title1, title1Rect);
        layoutChild(title2, title2Rect);
        layoutChild(title3, title3Rect);
        layoutChild(image1, image1Rect);
        layoutChild(image2, image2Rect);
        layoutChild(image3, image3Rect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureExactly(title1, title1Width, title1Height);
        measureExactly(title2, title2Width, title2Height);
        measureExactly(title3, title3Width, title3Height);
        measureExactly(image1, image1Width, image1Height);
        measureExactly(image2, image2Width, image2Height);
        measureExactly(image3, image3Width, image3Height);
        // The buttons are measured to the full slot size so that they cover the whole area that
        // the icon and title are centred in.
        measureExactly(leftButton, buttonWidth, buttonHeight);
        measureExactly(centerButton, buttonWidth, buttonHeight);
        measureExactly(rightButton, buttonWidth, buttonHeight);
        setMeasuredDimension(measuredWidth, measuredHeight);

    }

    public void setData(List<HomeBanner.Columns> columns) {

        // A null or empty list returns at once, leaving the slots exactly as the previous call set
        // them.
        if (columns == null || columns.size() == 0) {
            return;
        }
        // At most three columns are shown and extras are ignored. Slots beyond columns.size() are
        // hidden below.
        this.columnCount = Math.min(3, columns.size());
        this.columns = columns;
        for (int index = 0; index < columnCount; index++) {
            // The column is captured by the click listener, so each button keeps its own column
            // even after later calls.
            final HomeBanner.Columns column = columns.get(index);
            ImageView iv_image = images.get(index);
            TextView tv_title = titles.get(index);
            Button btn = buttons.get(index);
            ImageLoader.displayWithHandler(column.imageUrl, DefaultDisplayer.getInstance(), iv_image, R.drawable.icon_post_default);
            tv_title.setText(column.name);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // The whole column is passed along with its URL, under a fixed key that the
                    // opened screen can read.
                    bundle.putParcelable("homebanner_data_columns_name_key", column);
                    MelsaNo.openStringWithExtras(context2,column.url,bundle);
                    EventTracker.record(getContext(),"CommunityThreeBtnClick",column.name);
                }
            });
            // Visibility is set back explicitly because an earlier call with fewer columns may
            // have hidden this slot.
            iv_image.setVisibility(VISIBLE);
            tv_title.setVisibility(VISIBLE);
            btn.setVisibility(VISIBLE);
        }
        // The unused slots are made invisible rather than gone, so the row keeps its three-slot
        // geometry; their listeners are cleared so they keep no stale action.
        for (int index = columnCount; index < buttons.size(); index++) {
            buttons.get(index).setOnClickListener(null);
            images.get(index).setVisibility(INVISIBLE);
            titles.get(index).setVisibility(INVISIBLE);
            buttons.get(index).setVisibility(INVISIBLE);
        }
    }
}
