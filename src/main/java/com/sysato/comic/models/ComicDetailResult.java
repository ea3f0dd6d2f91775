/*
 * Holds a comic's detail response as parsed by fastjson. The outer result reads the payload's data
 * object into detail, plus a timestamp. ComicDetail carries the comic's metadata, its episode list
 * and its reading-position fields. A field with a JSONField name takes that key, and any other
 * field takes a key spelled like the field itself. The constructor's defaults stay whenever a key
 * is missing, and the small predicates turn the coded ints type and is_coupon into booleans.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.MemoryCache;

import java.io.Serializable;
import java.util.Arrays;

@JSONType
@MemoryCache
public class ComicDetailResult extends RequestResult {
    /**
     * The JSON key is data, so renaming the Java field keeps parsing intact, but changing the
     * annotation breaks it.
     */
    @JSONField(name = "data")
    public ComicDetail detail;
    /**
     * Has no JSONField, so it reads a key named timestamp and stays 0 when that key is absent.
     */
    public long timestamp;

    /**
     * ComicDetail is Serializable, so Java serialization also has to write the objects in the
     * episodes array when it is non-empty.
     */
    @JSONType
    public static class ComicDetail implements Serializable {
        /**
         * episode, episodes, episodeTitle, the last, total and url position fields, recentDate and
         * videoEpisodeId have no JSONField and are read by their own names.
         */
        public int episode;
        public ComicDetailEpisodesResult.ComicEpisode[] episodes;
        @JSONField(name = "episodes_count")
        public int episodesCount;
        public String episodeTitle;
        /**
         * The key favoriteNew lands in isNew, and a payload without it leaves the constructor's
         * -1.
         */
        @JSONField(name = "favoriteNew")
        public int isNew;
        @JSONField(name = "free_prompt")
        public String freePrompt;
        @JSONField(name = "is_coupon")
        public int isCoupon;
        /**
         * The JSON key is id, and toString prints it back as id.
         */
        @JSONField(name = "id")
        public int comicId;
        public int lastEpisode;
        public int lastNaturalEpisode;
        /**
         * Read from lastPosition, not from a key named lastPage.
         */
        @JSONField(name = "lastPosition")
        public int lastPage;
        @JSONField(name = "author")
        public String author;
        @JSONField(name = "cartoon_status")
        public int cartoonStatus;
        @JSONField(name = "collect_count")
        public int collectCount;
        @JSONField(name = "description")
        public String description;
        @JSONField(name = "horizontal_image_path")
        public String horizontalImagePath;
        @JSONField(name = "img_url")
        public String imgUrl;
        @JSONField(name = "is_like")
        public boolean isLike;
        @JSONField(name = "like_count")
        public int likeCount;
        @JSONField(name = "link_image_url")
        public String linkImageUrl;
        @JSONField(name = "link_url")
        public String linkUrl;
        @JSONField(name = "other_tag")
        public String otherTag;
        @JSONField(name = "reward_prompt")
        public String rewardPrompt;
        @JSONField(name = "reward_rice")
        public int rewardRice;
        @JSONField(name = "share_url")
        public String shareUrl;
        @JSONField(name = "show_type")
        public int showType;
        @JSONField(name = "status")
        public int status;
        @JSONField(name = "subtitle")
        public String subtitle;
        @JSONField(name = "support_hd")
        public boolean supportHd;
        @JSONField(name = "tag_name")
        public String tagName;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "type")
        public int type;
        @JSONField(name = "update_time")
        public long updateTime;
        /**
         * mVideoId has no JSONField, so it takes a key named mVideoId, while video_id goes to
         * videoId below.
         */
        public int mVideoId;
        @JSONField(name = "watch_count")
        public int watchCount;
        public long recentDate;
        public int totalPosition;
        public int urlIndex;
        public int urlPosition;
        public int videoEpisodeId;
        // the detail's video id: the player, the episode lists and the stored history read it here
        @JSONField(name = "video_id")
        public int videoId;

        /**
         * These values survive when the JSON omits a key. The -1 values set isNew,
         * recentDate and videoEpisodeId apart from a real 0. Empty strings keep title, image URL
         * and description non-null. type starts at 1, so isTypeOne() is true unless the payload
         * sets a type.
         */
        public ComicDetail() {
            this.isNew = -1;
            this.recentDate = -1L;
            this.videoEpisodeId = -1;
            this.comicId = 0;
            this.title = "";
            this.imgUrl = "";
            this.description = "";
            this.episodesCount = 0;
            this.episodes = null;
            this.type = 1;
        }

        /**
         * True only when is_coupon is 1. A value of 0, a value of 2 or a missing key (0) all give
         * false.
         */
        public boolean isCouponEnabled() {
            return this.isCoupon == 1;
        }

        /**
         * Each isTypeN compares type with one literal, so at most one of the four is true. A type
         * of 5 makes all four false, and a missing key keeps the default 1.
         */
        public boolean isTypeFour() {
            return 4 == this.type;
        }

        public boolean isTypeThree() {
            return 3 == this.type;
        }

        public boolean isTypeOne() {
            return 1 == this.type;
        }

        public boolean isTypeTwo() {
            return 2 == this.type;
        }

        /**
         * Concatenates every field, mostly under its JSON key. Null strings print as null, and
         * Arrays.toString prints a null episodes array as null instead of throwing.
         */
        public String toString() {
            return "ComicDetail{id=" + this.comicId + ", name='" + this.title + '\'' + ", subtitle='" + this.subtitle + '\'' + ", type=" + this.type + ", author='" + this.author + '\'' + ", tags='" + this.tagName + '\'' + ", like_count=" + this.likeCount + ", collect_count=" + this.collectCount + ", watch_count=" + this.watchCount + ", img_url='" + this.imgUrl + '\'' + ", description='" + this.description + '\'' + ", update_time=" + this.updateTime + ", status=" + this.status + ", reward_rice=" + this.rewardRice + ", episodes_count=" + this.episodesCount + ", video_id=" + this.mVideoId + ", share_url='" + this.shareUrl + '\'' + ", show_type=" + this.showType + ", link_image_url='" + this.linkImageUrl + '\'' + ", link_url='" + this.linkUrl + '\'' + ", support_hd=" + this.supportHd + ", free_prompt='" + this.freePrompt + '\'' + ", reward_prompt='" + this.rewardPrompt + '\'' + ", cartoon_status=" + this.cartoonStatus + ", horizontal_image_path='" + this.horizontalImagePath + '\'' + ", is_coupon=" + this.isCoupon + ", other_tag='" + this.otherTag + '\'' + ", episodes=" + Arrays.toString(this.episodes) + ", last_episode=" + this.lastEpisode + ", last_position=" + this.lastPage + ", last_natural_episode=" + this.lastNaturalEpisode + ", favoriteNew=" + this.isNew + ", recentDate=" + this.recentDate + ", videoId=" + this.videoId + ", video_episode_id=" + this.videoEpisodeId + ", total_position=" + this.totalPosition + ", url_index=" + this.urlIndex + ", url_position=" + this.urlPosition + ", episode=" + this.episode + ", episode_title='" + this.episodeTitle + '\'' + '}';
        }
    }

    /**
     * String concatenation calls ComicDetail.toString, and prints null when detail is absent.
     */
    public String toString() {
        return "ComicDetailResult{data=" + this.detail + ", timestamp=" + this.timestamp + '}';
    }
}
