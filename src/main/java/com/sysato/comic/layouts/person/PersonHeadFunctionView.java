package com.sysato.comic.layouts.person;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayoutView;
import com.sysato.comic.layouts.items.PersonHeadFunctionItemView;

/**
 * The row of four entries under the person head: favorites, history, downloads and wallet. Each
 * cell is a quarter of the screen wide; positions 0 to 3 go from left to right.
 */
public class PersonHeadFunctionView extends BaseLayoutView {

    private static final int[] ICONS = {android.R.drawable.btn_star_big_on, android.R.drawable.ic_menu_recent_history,
            android.R.drawable.stat_sys_download_done, android.R.drawable.ic_menu_agenda};
    private static final int[] NAMES = {R.string.person_favorite_text, R.string.person_history_text,
            R.string.person_download_text, R.string.person_my_wallet_text};

    private PersonHeadFunctionItemView[] itemViews;
    private Rect[] itemRects;
    private int itemWidth;
    private int itemHeight;
    private ItemClickListener clickListener;

    public PersonHeadFunctionView(Context context) {
        this(context, null);
    }

    public PersonHeadFunctionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void loadDimens(Context context) {
    }

    @Override
    public void initViews(Context context) {
        itemViews = new PersonHeadFunctionItemView[ICONS.length];
        for (int i = 0; i < itemViews.length; i++) {
            final int position = i;
            PersonHeadFunctionItemView itemView = new PersonHeadFunctionItemView(context);
            itemView.getCoverView().setImageResource(ICONS[i]);
            itemView.getNameView().setText(NAMES[i]);
            itemView.hideNotice();
            itemView.hideBgNotice();
            itemView.hidePointNotice();
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick(position);
                    }
                }
            });
            itemViews[i] = itemView;
            addView(itemView);
        }
    }

    @Override
    public void initScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        measuredWidth = metrics.widthPixels;
    }

    @Override
    public void initRects(Context context) {
        itemRects = new Rect[itemViews.length];
        for (int i = 0; i < itemRects.length; i++) {
            itemRects[i] = new Rect();
        }
    }

    public final PersonHeadFunctionItemView getItemView(int position) {
        return itemViews[position];
    }

    public final void hideNotices() {
        for (PersonHeadFunctionItemView itemView : itemViews) {
            itemView.hideNotice();
            itemView.hideBgNotice();
            itemView.hidePointNotice();
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < itemViews.length; i++) {
            layoutChildView(itemViews[i], itemRects[i]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        itemHeight = 0;
        for (PersonHeadFunctionItemView itemView : itemViews) {
            itemView.measure(spec, spec);
            itemWidth = itemView.getMeasuredWidth();
            itemHeight = Math.max(itemHeight, itemView.getMeasuredHeight());
        }
        measuredHeight = itemHeight;
        for (int i = 0; i < itemViews.length; i++) {
            itemRects[i].set(i * itemWidth, 0, (i + 1) * itemWidth, itemHeight);
            measureChildView(itemViews[i], itemWidth, itemHeight);
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Receives the tapped entry's position, from 0 to 3.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
