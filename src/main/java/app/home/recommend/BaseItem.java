/*
 * Base list entry that carries a view type and an order key; compareTo sorts entries in ascending
 * order, so the values from ItemOrder decide where each entry goes.
 */
package app.home.recommend;

public class BaseItem implements Comparable<BaseItem> {

    private int order;
    private int viewType;

    @Override
    public int compareTo(BaseItem o) {
        return order - o.order;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
