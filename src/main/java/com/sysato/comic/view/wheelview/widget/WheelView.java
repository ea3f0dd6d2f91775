package com.sysato.comic.view.wheelview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysato.comic.view.wheelview.adapter.ArrayWheelAdapter;

import java.util.List;

/**
 * A wheel picker on a ListView: wheelSize rows show at once and the middle one is the selected
 * item, drawn larger and darker; a scroll settles on the nearest row. An optional unit label is
 * drawn beside the middle row.
 */
public class WheelView<T> extends ListView {

    public enum WheelSkin {
        Common, Holo, None
    }

    /** Colours and text zoom; -1 keeps the default. */
    public static class WheelStyle {
        public int backgroundColor = -1;
        public int textColor = -1;
        public int selectedTextColor = -1;
        public float textScale = -1;
        public float selectedTextZoom = -1;
    }

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T t);
    }

    private int wheelSize = 3;
    private boolean loop;
    private WheelSkin skin = WheelSkin.None;
    private WheelStyle style = new WheelStyle();
    private ArrayWheelAdapter<T> wheelAdapter;
    private List<T> pendingData;
    private int currentPosition;
    private OnWheelItemSelectedListener<T> selectedListener;

    private String unitLabel;
    private final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int unitMarginLeft;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setDivider(null);
        setSelector(android.R.color.transparent);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    settle();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                refreshRows();
            }
        });
    }

    public void setWheelSize(int wheelSize) {
        this.wheelSize = wheelSize;
        if (wheelAdapter != null) {
            wheelAdapter.setWheelSize(wheelSize);
        }
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        if (wheelAdapter != null) {
            wheelAdapter.setLoop(loop);
            setSelection(currentPosition);
        }
    }

    public void setSkin(WheelSkin skin) {
        this.skin = skin;
    }

    public void setStyle(WheelStyle style) {
        this.style = style;
        if (skin == WheelSkin.None && style.backgroundColor != -1) {
            setBackgroundColor(style.backgroundColor);
        }
    }

    public void setWheelAdapter(ArrayWheelAdapter<T> adapter) {
        wheelAdapter = adapter;
        wheelAdapter.setWheelSize(wheelSize);
        wheelAdapter.setLoop(loop);
        if (pendingData != null) {
            wheelAdapter.setData(pendingData);
        }
        setAdapter(wheelAdapter);
        setSelection(currentPosition);
    }

    public void setWheelData(List<T> data) {
        pendingData = data;
        if (wheelAdapter != null) {
            wheelAdapter.setData(data);
            setSelection(currentPosition);
        }
    }

    /** Replaces the items and keeps the selected position within the new list. */
    public void resetWheelData(List<T> data) {
        setWheelData(data);
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener<T> listener) {
        selectedListener = listener;
    }

    /** Draws text beside the middle row: colour, text size in pixels, left margin from the centre. */
    public void setUnitLabel(String label, int color, int textSize, int marginLeft) {
        unitLabel = label;
        unitPaint.setColor(color);
        unitPaint.setTextSize(textSize);
        unitMarginLeft = marginLeft;
        invalidate();
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /** Selects the item once the pending layout has run. */
    public void setSelectionDelayed(final int position) {
        currentPosition = position;
        post(new Runnable() {
            @Override
            public void run() {
                setSelection(position);
            }
        });
    }

    /** Puts the item at position in the middle row. */
    @Override
    public void setSelection(int position) {
        int count = dataCount();
        if (wheelAdapter == null || count == 0) {
            currentPosition = Math.max(position, 0);
            return;
        }
        position = Math.max(0, Math.min(position, count - 1));
        int row = position;
        if (loop) {
            // the middle of the repeated run, so the wheel turns either way
            row = (ArrayWheelAdapter.LOOP_REPEAT / 2) * count + position - wheelSize / 2;
        }
        super.setSelection(row);
        changePosition(position);
    }

    private int dataCount() {
        return wheelAdapter == null ? 0 : wheelAdapter.getData().size();
    }

    private int rowHeight() {
        View first = getChildAt(0);
        return first != null ? first.getHeight() : 0;
    }

    /** Scrolls so that a whole row sits in the middle, then takes it as the selection. */
    private void settle() {
        View first = getChildAt(0);
        int height = rowHeight();
        if (first == null || height == 0) {
            return;
        }
        int top = first.getTop();
        int firstRow = getFirstVisiblePosition();
        if (top != 0) {
            if (-top > height / 2) {
                firstRow++;
            }
            setSelectionFromTop(firstRow, 0);
        }
        int middleRow = firstRow + wheelSize / 2;
        int index = wheelAdapter.toDataIndex(middleRow);
        if (index >= 0) {
            changePosition(index);
        }
        refreshRows();
    }

    private void changePosition(int position) {
        boolean changed = position != currentPosition;
        currentPosition = position;
        refreshRows();
        if (changed && selectedListener != null && position < dataCount()) {
            selectedListener.onItemSelected(position, wheelAdapter.getData().get(position));
        }
    }

    /** The middle row larger and darker than the others. */
    private void refreshRows() {
        int middle = getHeight() / 2;
        float zoom = style.selectedTextZoom > 0 ? style.selectedTextZoom : (style.textScale > 0 ? style.textScale : 1f);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof TextView)) {
                continue;
            }
            boolean selected = child.getTop() <= middle && child.getBottom() > middle;
            TextView textView = (TextView) child;
            textView.setTextColor(selected ? (style.selectedTextColor != -1 ? style.selectedTextColor : Color.BLACK)
                    : (style.textColor != -1 ? style.textColor : Color.GRAY));
            textView.setScaleX(selected ? zoom : 1f);
            textView.setScaleY(selected ? zoom : 1f);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        refreshRows();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (unitLabel != null) {
            Paint.FontMetrics metrics = unitPaint.getFontMetrics();
            float baseline = getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(unitLabel, getWidth() / 2f + unitMarginLeft, baseline, unitPaint);
        }
    }
}
