/*
 * Calls onLoadMore when a RecyclerView at rest shows its last item. A loading flag suppresses
 * repeat calls until resetLoading is invoked. Both scroll callbacks run the same check. The layout
 * manager type is detected from the first callback and cached.
 */
package com.sysato.community.view;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public abstract class LoadMoreScrollListener extends RecyclerView.OnScrollListener {

    public enum LayoutManagerType {
        LINEAR,
        GRID,
        STAGGERED_GRID
    }

    /**
     * This is set on first use and kept afterwards, and subclasses may preset it.
     */
    protected LayoutManagerType layoutType;

    private boolean loading     = false;
    private int     scrollState = RecyclerView.SCROLL_STATE_IDLE;

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        // The state is stored so onScrolled can ignore events while the list is dragging or
        // settling.
        scrollState = newState;
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (layoutType == null) {
            // GridLayoutManager extends LinearLayoutManager, so it must be tested first or grids
            // would be classed as LINEAR.
            if (manager instanceof GridLayoutManager) {
                layoutType = LayoutManagerType.GRID;
            } else if (manager instanceof LinearLayoutManager) {
                layoutType = LayoutManagerType.LINEAR;
            } else if (manager instanceof StaggeredGridLayoutManager) {
                layoutType = LayoutManagerType.STAGGERED_GRID;
            } else {
                throw new RuntimeException(
                    "Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
            }
        }

        switch (layoutType) {
            case LINEAR:
                LinearLayoutManager llm = (LinearLayoutManager) manager;
                lastVisiblePosition = llm.findLastVisibleItemPosition();
                break;

            case GRID:
                GridLayoutManager glm = (GridLayoutManager) manager;
                lastVisiblePosition = glm.findLastVisibleItemPosition();
                break;

            case STAGGERED_GRID:
                StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) manager;
                // The array is sized once from the span count, and findLastVisibleItemPositions
                // fills one entry per span.
                if (spanPositions == null) {
                    spanPositions = new int[sglm.getSpanCount()];
                }

                sglm.findLastVisibleItemPositions(spanPositions);
                // The furthest span decides: spans reporting {17, 19, 18} give 19.
                lastVisiblePosition = maxValue(spanPositions);
                break;
            default:
                break;
        }

        // An empty or not yet laid out list has no attached children, which blocks the trigger.
        int visibleItemCount = manager.getChildCount();
        int totalItemCount = manager.getItemCount();

        // With 20 items, a last visible position of 19 meets 19 >= 20 - 1, so the load fires once
        // and sets the flag.
        if (visibleItemCount > 0 && scrollState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition >= totalItemCount - 1 && !loading) {
            loading = true;
            onLoadMore();
        }
    }

    private int maxValue(int[] spanPositions) {
        // This starts from the first entry, so at least one span is needed.
        int maxValue = spanPositions[0];
        for (int i : spanPositions) {
            if (i > maxValue) maxValue = i;
        }

        return maxValue;
    }

    private int[] spanPositions;
    private int lastVisiblePosition;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Outside of gestures, onScrolled also arrives with dx and dy of 0 after a layout changes
        // the visible range. This lets an idle list that already shows its end trigger a load.
        if (scrollState != RecyclerView.SCROLL_STATE_IDLE) return;

        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (layoutType == null) {
            if (manager instanceof GridLayoutManager) {
                layoutType = LayoutManagerType.GRID;
            } else if (manager instanceof LinearLayoutManager) {
                layoutType = LayoutManagerType.LINEAR;
            } else if (manager instanceof StaggeredGridLayoutManager) {
                layoutType = LayoutManagerType.STAGGERED_GRID;
            } else {
                throw new RuntimeException(
                    "Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
            }
        }

        switch (layoutType) {
            case LINEAR:
                LinearLayoutManager llm = (LinearLayoutManager) manager;
                lastVisiblePosition = llm.findLastVisibleItemPosition();
                break;

            case GRID:
                GridLayoutManager glm = (GridLayoutManager) manager;
                lastVisiblePosition = glm.findLastVisibleItemPosition();
                break;

            case STAGGERED_GRID:
                StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) manager;
                if (spanPositions == null) {
                    spanPositions = new int[sglm.getSpanCount()];
                }

                sglm.findLastVisibleItemPositions(spanPositions);
                lastVisiblePosition = maxValue(spanPositions);
                break;
            default:
                break;
        }

        int visibleItemCount = manager.getChildCount();
        int totalItemCount = manager.getItemCount();

        if (visibleItemCount > 0 && scrollState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition >= totalItemCount - 1 && !loading) {
            loading = true;
            onLoadMore();
        }
    }

    /**
     * Call this when a load finishes or fails. Until then, onLoadMore is not called again.
     */
    public void resetLoading() {
        loading = false;
    }

    /**
     * This is invoked from the scroll callbacks on the UI thread with the loading flag already
     * set.
     */
    public abstract void onLoadMore();
}
