package com.sysato.comic.layouts.person;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayoutView;
import com.sysato.comic.layouts.items.PersonFunctionItemView;

/**
 * The list of message rows on the person page, one under the other: coins (income and expense),
 * replies and likes, at positions 0 to 2; each row opens the messages of its kind.
 */
public class PersonFunctionView extends BaseLayoutView {

    private static final int[] ICONS = {android.R.drawable.ic_menu_agenda, android.R.drawable.ic_menu_edit,
            android.R.drawable.btn_star_big_off};
    private static final int[] NAMES = {R.string.message_income_expense, R.string.message_trend,
            R.string.message_like};

    private PersonFunctionItemView[] itemViews;
    private Rect[] itemRects;
    private ItemClickListener clickListener;

    public PersonFunctionView(Context context) {
        this(context, null);
    }

    public PersonFunctionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void loadDimens(Context context) {
    }

    @Override
    public void initViews(Context context) {
        itemViews = new PersonFunctionItemView[ICONS.length];
        for (int i = 0; i < itemViews.length; i++) {
            final int position = i;
            PersonFunctionItemView itemView = new PersonFunctionItemView(context);
            itemView.getCoverView().setImageResource(ICONS[i]);
            itemView.getNameView().setText(NAMES[i]);
            itemView.setPrompt(0);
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

    public final PersonFunctionItemView getItemView(int position) {
        return itemViews[position];
    }

    public final void hideNotices() {
        for (PersonFunctionItemView itemView : itemViews) {
            itemView.setPrompt(0);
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
        int top = 0;
        for (int i = 0; i < itemViews.length; i++) {
            itemViews[i].measure(spec, spec);
            int height = itemViews[i].getMeasuredHeight();
            itemRects[i].set(0, top, measuredWidth, top + height);
            top += height;
        }
        measuredHeight = top;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Receives the tapped row's position, from 0 to 2.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
