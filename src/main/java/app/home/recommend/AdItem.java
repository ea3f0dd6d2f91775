/*
 * Wraps one AdNative as a list entry with view type 1 and the ORDER_AD sort key.
 */
package app.home.recommend;

import com.bravovio.ad.AdNative;

public class AdItem extends BaseItem {

    public AdNative ad;

    public AdItem(AdNative ad) {
        setViewType(1);
        setOrder(ItemOrder.ORDER_AD);
        this.ad = ad;
    }

}
