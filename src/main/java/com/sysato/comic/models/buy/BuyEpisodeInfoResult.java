/*
 * Describes the buying options returned for one episode as fastjson-mapped fields. The data object
 * holds prices, a fee type, optional subscription and pack offers, and one nested object for each
 * new-style purchase case. BuyEpisodeInfoResult wraps that object, and BuyEpisodeInfo gathers the
 * cases. Each small static class holds only the keys its case carries. The classes have no logic
 * beyond toString, which nests: the outer result prints the info, and the info prints each item
 * through that item's own toString, so the whole reply is logged as one string.
 */
package com.sysato.comic.models.buy;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

import java.util.Arrays;

@JSONType
public class BuyEpisodeInfoResult extends RequestResult {

    /**
     * Stays null when the reply has no data key, and the outer toString then prints null for it.
     */
    @JSONField(name = "data")
    public BuyEpisodeInfo episodeInfo;

    /**
     * Object fields below stay null when their key is absent, and int fields stay 0, so a 0 here
     * can't be told apart from a missing value.
     */
    @JSONType
    public static class BuyEpisodeInfo {
        @JSONField(name = "unlock_fee")
        public int unlockFee;
        @JSONField(name = "ad_unlock")
        public int adUnlock;
        @JSONField(name = "full_price")
        public int fullPrice;
        @JSONField(name = "subscription")
        public SubscriptionItem subscription;
        /**
         * Each pack lists its episodes by id in episodeIds and has its own fee and original fee.
         */
        @JSONField(name = "pack_buy_items")
        public PackBuyItem[] packBuyItems;
        @JSONField(name = "fee_type")
        public int feeType;
        @JSONField(name = "new_subscription")
        public NewSubscriptionItem newSubscription;
        @JSONField(name = "new_unlock")
        public NewUnlockItem newUnlock;
        /**
         * The key is written with a capital E, unlike the other keys in this class.
         */
        @JSONField(name = "new_vip_Exclusive")
        public NewVipExclusiveItem newVipExclusive;
        @JSONField(name = "new_total_buy")
        public NewTotalBuyItem newTotalBuy;
        @JSONField(name = "new_vip_first_see")
        public NewVipFirstSeeItem newVipFirstSee;
        @JSONField(name = "new_vip_free")
        public NewVipFreeSeeItem newVipFreeSee;
        @JSONField(name = "new_unsupported")
        public NewUnsupportedItem newUnsupported;

        /**
         * Arrays go through Arrays.toString so each pack prints its own fields rather than an
         * array reference, and a null array or item prints as null. Labels follow their own
         * scheme, so adUnlock shows as ad_unlock_type and the new items show with an m prefix.
         */
        @Override
        public String toString() {
            return "BuyEpisodeInfo{" +
                    "unlock_fee=" + unlockFee +
                    ", ad_unlock_type=" + adUnlock +
                    ", full_price=" + fullPrice +
                    ", subscriptionItem=" + subscription +
                    ", packBuyItems=" + Arrays.toString(packBuyItems) +
                    ", fee_type=" + feeType +
                    ", mNewSubscriptionItem=" + newSubscription +
                    ", mNewUnlockItem=" + newUnlock +
                    ", mNewVipExclusiveItem=" + newVipExclusive +
                    ", mNewTotalBuyItem=" + newTotalBuy +
                    ", mNewVipFirstSeeItem=" + newVipFirstSee +
                    ", mNewVipFreeSeeItem=" + newVipFreeSee +
                    ", mNewUnsupportedItem=" + newUnsupported +
                    '}';
        }
    }

    /**
     * Older subscription offer: a current fee and an original fee, with no vip type.
     */
    @JSONType
    public static class SubscriptionItem {
        @JSONField(name = "fee")
        public int fee;
        @JSONField(name = "original_fee")
        public int originalFee;

        @Override
        public String toString() {
            return "SubscriptionItem{" +
                    "fee=" + fee +
                    ", original_fee=" + originalFee +
                    '}';
        }
    }

    /**
     * One pack offer from pack_buy_items; DownloadEpisodePayInfoResult declares its own
     * PackBuyItem with different fields, so the two are not interchangeable.
     */
    @JSONType
    public static class PackBuyItem {
        @JSONField(name = "title_info")
        public String titleInfo;
        @JSONField(name = "fee")
        public int fee;
        @JSONField(name = "original_fee")
        public int originalFee;
        @JSONField(name = "episode_ids")
        public int[] episodeIds;

        @Override
        public String toString() {
            return "PackBuyItem{" +
                    "title_info='" + titleInfo + '\'' +
                    ", fee=" + fee +
                    ", original_fee=" + originalFee +
                    ", episode_ids=" + Arrays.toString(episodeIds) +
                    '}';
        }
    }

    /**
     * Same fee pair as SubscriptionItem, plus a vip type code.
     */
    @JSONType
    public static class NewSubscriptionItem {
        @JSONField(name = "fee")
        public int fee;
        @JSONField(name = "original_fee")
        public int originalFee;
        @JSONField(name = "vip_type")
        public int vipType;

        @Override
        public String toString() {
            return "NewSubscriptionItem{" +
                    "fee=" + fee +
                    ", original_fee=" + originalFee +
                    ", vip_type=" + vipType +
                    '}';
        }
    }

    /**
     * Single unlock offer: one fee and the vip type it applies to.
     */
    @JSONType
    public static class NewUnlockItem {
        @JSONField(name = "fee")
        public int fee;
        @JSONField(name = "vip_type")
        public int vipType;

        @Override
        public String toString() {
            return "NewUnlockItem{" +
                    "fee=" + fee +
                    ", vip_type=" + vipType +
                    '}';
        }
    }

    /**
     * Carries only a vip type and no fee.
     */
    @JSONType
    public static class NewVipExclusiveItem {
        @JSONField(name = "vip_type")
        public int vipType;

        @Override
        public String toString() {
            return "NewVipExclusiveItem{" +
                    "vip_type=" + vipType +
                    '}';
        }
    }

    /**
     * Same shape as NewUnlockItem: a fee and a vip type.
     */
    @JSONType
    public static class NewTotalBuyItem {
        @JSONField(name = "fee")
        public int fee;
        @JSONField(name = "vip_type")
        public int vipType;

        @Override
        public String toString() {
            return "NewTotalBuyItem{" +
                    "fee=" + fee +
                    ", vip_type=" + vipType +
                    '}';
        }
    }

    /**
     * Like NewVipExclusiveItem, holds only a vip type.
     */
    @JSONType
    public static class NewVipFirstSeeItem {
        @JSONField(name = "vip_type")
        public int vipType;

        @Override
        public String toString() {
            return "NewVipFirstSeeItem{" +
                    "vip_type=" + vipType +
                    '}';
        }
    }

    /**
     * Filled from the new_vip_free key and has the same two fields as NewTotalBuyItem.
     */
    @JSONType
    public static class NewVipFreeSeeItem {
        @JSONField(name = "fee")
        public int fee;
        @JSONField(name = "vip_type")
        public int vipType;

        @Override
        public String toString() {
            return "NewVipFreeSeeItem{" +
                    "fee=" + fee +
                    ", vip_type=" + vipType +
                    '}';
        }
    }

    /**
     * Holds text only and no fee: a message, an action string and the words for a button, each
     * null when absent.
     */
    @JSONType
    public static class NewUnsupportedItem {
        @JSONField(name = "message")
        public String message;
        @JSONField(name = "action")
        public String action;
        @JSONField(name = "btn_words")
        public String btnWords;

        @Override
        public String toString() {
            return "NewUnsupportedItem{" +
                    "message='" + message + '\'' +
                    ", action='" + action + '\'' +
                    ", btn_words='" + btnWords + '\'' +
                    '}';
        }
    }

    /**
     * Prints only the wrapped info; fields inherited from RequestResult are left out.
     */
    @Override
    public String toString() {
        return "BuyEpisodeInfoResult{" +
                "episodeInfo=" + episodeInfo +
                '}';
    }
}
