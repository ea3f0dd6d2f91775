/*
 * Holds a count paired with a millisecond time, as public mutable fields.
 */
package app.buy.ui;

public class PurchaseStamp {
    public int count;
    public long timeMillis;
}
