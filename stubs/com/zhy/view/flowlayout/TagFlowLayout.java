package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for TagFlowLayout of com.hyman:flowlayout-lib, which no registry serves, on the repo's
 * FlowLayout2, TagAdapter and TagCheckableView, with only the members the app calls: it shows the
 * adapter's tag views in rows, each in a TagCheckableView; tapping a selectable tag toggles it and
 * reports the selected positions.
 */
public class TagFlowLayout extends FlowLayout2 implements TagAdapter.OnDataChangedListener {

    private TagAdapter tagAdapter;
    private OnSelectListener onSelectListener;
    private final Set<Integer> selected = new HashSet<>();

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagFlowLayout(Context context) {
        this(context, null);
    }

    public interface OnSelectListener {
        void onSelected(Set<Integer> selectPosSet);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        onSelectListener = listener;
    }

    public void setAdapter(TagAdapter adapter) {
        tagAdapter = adapter;
        tagAdapter.setOnDataChangedListener(this);
        selected.clear();
        changeAdapter();
    }

    public TagAdapter getAdapter() {
        return tagAdapter;
    }

    @SuppressWarnings("unchecked")
    private void changeAdapter() {
        removeAllViews();
        HashSet<Integer> preset = tagAdapter.getSelectedPositions();
        for (int i = 0; i < tagAdapter.getCount(); i++) {
            final int position = i;
            Object item = tagAdapter.getItem(i);
            View tagView = tagAdapter.getView(this, i, item);
            final TagCheckableView container = new TagCheckableView(getContext());
            tagView.setDuplicateParentStateEnabled(true);
            container.setLayoutParams(tagView.getLayoutParams() != null
                    ? new MarginLayoutParams(tagView.getLayoutParams()) : generateDefaultLayoutParams());
            container.addView(tagView);
            addView(container);
            if (preset.contains(i)) {
                container.setChecked(true);
                selected.add(i);
            }
            if (tagAdapter.isSelectable(i, item)) {
                container.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        container.toggle();
                        if (container.isChecked()) {
                            selected.add(position);
                        } else {
                            selected.remove(position);
                        }
                        if (onSelectListener != null) {
                            onSelectListener.onSelected(new HashSet<>(selected));
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDataChanged() {
        selected.clear();
        changeAdapter();
    }
}
