/*
 * Data-free marker entry; it keeps BaseItem's default order 0 and view type 0.
 */
package app.home.recommend;

public class EmptyItem extends BaseItem {

}
