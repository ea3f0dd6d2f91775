package com.sysato.comic.view.wheelview.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a WheelView: each item's text, centred. Without loop, wheelSize / 2 empty rows come
 * before and after the items so the first and the last item can reach the middle row; with loop,
 * the items repeat in a long run and the wheel starts in its middle.
 */
public class ArrayWheelAdapter<T> extends BaseAdapter {

    /** How many times the items repeat in a looping wheel. */
    public static final int LOOP_REPEAT = 1000;

    private final Context context;
    private List<T> data = new ArrayList<>();
    private int wheelSize = 3;
    private boolean loop;

    public ArrayWheelAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<T> data) {
        this.data = data != null ? data : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return data;
    }

    public void setWheelSize(int wheelSize) {
        this.wheelSize = wheelSize;
        notifyDataSetChanged();
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        notifyDataSetChanged();
    }

    public boolean isLoop() {
        return loop;
    }

    /** Rows before the first item when the wheel does not loop. */
    public int getPadding() {
        return wheelSize / 2;
    }

    @Override
    public int getCount() {
        if (data.isEmpty()) {
            return 0;
        }
        return loop ? data.size() * LOOP_REPEAT : data.size() + getPadding() * 2;
    }

    /** The item index a row shows, or -1 for an empty padding row. */
    public int toDataIndex(int row) {
        if (data.isEmpty()) {
            return -1;
        }
        if (loop) {
            return row % data.size();
        }
        int index = row - getPadding();
        return index >= 0 && index < data.size() ? index : -1;
    }

    @Override
    public T getItem(int row) {
        int index = toDataIndex(row);
        return index >= 0 ? data.get(index) : null;
    }

    @Override
    public long getItemId(int row) {
        return row;
    }

    @Override
    public View getView(int row, View convertView, ViewGroup parent) {
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        if (convertView == null) {
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    context.getResources().getDisplayMetrics());
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(0, padding, 0, padding);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setSingleLine(true);
        }
        T item = getItem(row);
        textView.setText(item != null ? item.toString() : "");
        return textView;
    }
}
