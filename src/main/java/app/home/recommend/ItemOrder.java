/*
 * Sort keys are handed out from a shared counter in declaration order: header 0, ad 1, footer 2,
 * reserved 3, comments 4. Moving a line changes these values and therefore the order of the rows.
 */
package app.home.recommend;

public class ItemOrder {

    private static int orderCounter = 0;

    public static final int ORDER_HEADER = orderCounter++;
    public static final int ORDER_AD = orderCounter++;
    public static final int ORDER_FOOTER = orderCounter++;
    public static final int ORDER_RESERVED = orderCounter++;
    public static final int ORDER_COMMENTS = orderCounter++;
}
