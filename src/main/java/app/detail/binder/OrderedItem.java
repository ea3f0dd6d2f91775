/*
 * Sorts ascending by order through compareTo, which returns the difference of the two orders; id
 * is carried but never compared, and order has no getter here.
 */
package app.detail.binder;

/**
 * Item that sorts by its order value, ascending.
 */
public class OrderedItem implements Comparable<OrderedItem> {

    private int id;
    private int order;

    @Override
    public int compareTo(final OrderedItem o) {
        return order - o.order;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    public void setOrder(final int order) {
        this.order = order;
    }

}
