/*
 * Holds a loading view and an error view from an inflated layout, and setEmptyType chooses which
 * of them shows, or hides the whole layout. The error view is public and clickable so callers can
 * attach their own handler to it.
 */
package com.sysato.community.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.book.fiction.R;
import com.sysato.kankan.item.ItemListError;
import com.sysato.kankan.item.ItemListLoading;

public class EmptyLayout extends LinearLayout {

    private final Context context;
    private ItemListLoading loadingView;
    public ItemListError errorView;

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // The layout is inflated with no root and then added as a child, so the inflated root's
        // own layout_ attributes are not applied.
        View emptyLayout = View.inflate(context, R.layout.community_layout_empty, null);
        loadingView = (ItemListLoading) emptyLayout.findViewById(R.id.loading);
        errorView = (ItemListError) emptyLayout.findViewById(R.id.item_error);
        errorView.setClickable(true);
        addView(emptyLayout);
    }

    public void setEmptyType(int emptyType) {
        // Types 1 and 3 give the same result. Any value other than 1 to 4 leaves every visibility
        // unchanged.
        switch (emptyType) {
            case 1:
                setVisibility(VISIBLE);
                loadingView.setVisibility(GONE);
                errorView.setVisibility(VISIBLE);
                break;
            case 2:
                setVisibility(VISIBLE);
                loadingView.setVisibility(VISIBLE);
                errorView.setVisibility(GONE);
                break;
            case 3:
                setVisibility(VISIBLE);
                loadingView.setVisibility(GONE);
                errorView.setVisibility(VISIBLE);
                break;
            case 4:
                setVisibility(GONE);
                break;
            default:
                break;
        }
    }
}
