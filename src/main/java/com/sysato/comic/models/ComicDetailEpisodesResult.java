/*
 * fastjson model of a comic's episode list. The JSON data array, marked PageData, maps to episodes
 * that carry server fields, fee information, and client-side fields for download state, position
 * and time. Episodes are Serializable, as is their FeeInformation. Each episode also acts as a
 * Comparator that orders episodes by their index field.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.PageData;

import java.io.Serializable;
import java.util.Comparator;

@JSONType
public class ComicDetailEpisodesResult {
    @JSONField(name = "data")
    @PageData
    public ComicEpisode[] episodes;

    /**
     * Implements the raw Comparator type, so compare takes Object arguments and casts them.
     * Passing anything other than a ComicEpisode throws ClassCastException.
     */
    @JSONType
    public static class ComicEpisode implements Serializable, Comparator {
        @JSONField(name = "id")
        public int id;

        @JSONField(name = "index")
        public int index;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "like_count")
        public int likeCount;

        @JSONField(name = "watch_count")
        public int watchCount;

        @JSONField(name = "img_url")
        public String imgUrl;

        @JSONField(name = "created_at")
        public int createdAt;

        @JSONField(name = "size")
        public int size;

        /**
         * 是否已经点赞
         */
        @JSONField(name = "like_status")
        public boolean likeStatus;

        @JSONField(name = "fee_info")
        public FeeInformation feeInfo;

        @JSONField(name = "word")
        public String word;

        /**
         * 是否限制18
         */
        @JSONField(name = "is_18_prohibition")
        public int is18Prohibition;

        /**
         * Starts at -1 rather than 0. Like episodeIndex and timestamp, it has no JSONField
         * annotation.
         */
        public int downloadState = -1;

        public int episodeIndex = -1;

        public long timestamp;

        /**
         * True only when is_18_prohibition is exactly 1, so 0 or any other value gives false.
         */
        public boolean isAdultProhibited() {
            return is18Prohibition == 1;
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            ComicDetailEpisodesResult.ComicEpisode episode1 =
                    (ComicDetailEpisodesResult.ComicEpisode) obj1;
            ComicDetailEpisodesResult.ComicEpisode episode2 =
                    (ComicDetailEpisodesResult.ComicEpisode) obj2;
            // If either argument is null, the two compare as equal, so a null is never ordered
            // against a real episode.
            if (episode1 != null && episode2 != null) {
                // Compares index directly instead of subtracting, so extreme values cannot
                // overflow. Indexes 3 and 7 give -1, and 7 and 3 give 1.
                if (episode1.index > episode2.index) {
                    return 1;
                } else if (episode1.index < episode2.index) {
                    return -1;
                }
                return 0;
            }
            return 0;
        }

        @JSONType
        public static class FeeInformation implements Serializable {
            @JSONField(name = "fee_type")
            public int feeType;

            /**
             * 漫币数量
             */
            @JSONField(name = "fee")
            public int fee;

            /**
             * 章节激活所需天数
             */
            @JSONField(name = "unlock_day")
            public int unlockDay;

            @JSONField(name = "status")
            public boolean status;

            /**
             * VIP解锁对应VIP的类型
             */
            @JSONField(name = "fee_vip_type")
            public int feeVipType;

            /**
             * Prints feeVipType under the label vip_type, although its JSON key is fee_vip_type.
             */
            @Override
            public String toString() {
                return "FeeInformation{" +
                        "fee_type=" + feeType +
                        ", fee=" + fee +
                        ", unlock_day=" + unlockDay +
                        ", status=" + status +
                        ", vip_type=" + feeVipType +
                        '}';
            }
        }

        /**
         * Prints episodeIndex under the label episode_index, a name that no JSON key in this model
         * uses.
         */
        @Override
        public String toString() {
            return "ComicEpisode{" +
                    "id=" + id +
                    ", index=" + index +
                    ", title='" + title + '\'' +
                    ", like_count=" + likeCount +
                    ", watch_count=" + watchCount +
                    ", img_url='" + imgUrl + '\'' +
                    ", created_at=" + createdAt +
                    ", size=" + size +
                    ", like_status=" + likeStatus +
                    ", feeInfo=" + feeInfo +
                    ", word='" + word + '\'' +
                    ", is_18_prohibition=" + is18Prohibition +
                    ", downloadState=" + downloadState +
                    ", episode_index=" + episodeIndex +
                    ", timestamp=" + timestamp +
                    '}';
        }
    }
}
