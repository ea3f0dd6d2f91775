package com.zhy.view.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;

/**
 * Adapter that gives a tag layout its data count, items and per-item views, and keeps a set of
 * selected positions. selectPositions adds positions to that set and then calls notifyDataChanged,
 * which calls the listener. The package-private setOnDataChangedListener must run before either of
 * those calls, or the null listener throws.
 */
public abstract class TagAdapter<T> {
    private List<T> dataList;
    private HashSet<Integer> selectedPositions = new HashSet<>();
    private OnDataChangedListener listener;

    public TagAdapter(List<T> datas) {
        dataList = datas;
    }

    HashSet<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    public int getCount() {
        // A null list reports 0 items, but getItem on a null list throws.
        return dataList == null ? 0 : dataList.size();
    }

    public T getItem(int position) {
        return dataList.get(position);
    }

    public abstract View getView(FlowLayout2 parent, int position, T t);

    public boolean isSelectable(int position, T t) {
        // Defaults to false for every item; subclasses override it to allow selection.
        return false;
    }

    public void notifyDataChanged() {
        listener.onDataChanged();
    }

    void setOnDataChangedListener(OnDataChangedListener listener) {
        this.listener = listener;
    }

    public void selectPositions(int... positions) {
        for (int i = 0; i < positions.length; i++)
            selectedPositions.add(positions[i]);
        notifyDataChanged();
    }

    interface OnDataChangedListener {
        void onDataChanged();
    }

}
