/*
 * Plain holder for the fields of one native ad; toString prints all twelve fields for logging,
 * quoting the string ones.
 */
package com.bravovio.ad;

public class AdNativeInfo {
    public String title;
    public String description;
    public String iconUrl;
    /**
     * 评分，如：5.0
     */
    public float score;
    /**
     * 点击广告后跳转到的链接
     */
    public String clickUrl;
    /**
     * 是否大牌广告
     */
    public boolean isBrand;
    /**
     * 广告包含的图片的宽度
     */
    public int width;
    public int height;
    public int adId;
    /**
     * 广告位置
     */
    public int position;
    /**
     * 是否显示广告标签
     */
    public boolean showAdLabel = true;
    public String adChoiceUrl;

    @Override
    public String toString() {
        // Keys use snake_case names, and some differ from the field names, such as desc for
        // description and id for adId, so searches in logs must use these keys.
        return "AdNativeInfo{" +
                "id=" + adId +
                ", title='" + title + '\'' +
                ", desc='" + description + '\'' +
                ", icon_url='" + iconUrl + '\'' +
                ", score=" + score +
                ", click_url='" + clickUrl + '\'' +
                ", is_brand=" + isBrand +
                ", width=" + width +
                ", height=" + height +
                ", position=" + position +
                ", show_ad_label=" + showAdLabel +
                ", ad_choice_url='" + adChoiceUrl + '\'' +
                '}';
    }
}
