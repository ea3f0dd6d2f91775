package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.MemoryCache;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Response wrapper for one comic's detail. The payload sits under the JSON key "data", and the
 * class is marked for memory caching.
 */
@JSONType
@MemoryCache
public class ComicDetailResult extends RequestResult {
    @JSONField(name = "data")
    public ComicDetail detail;
    public long timestamp;

    @JSONType
    public static class ComicDetail implements Serializable {
        public int episode;
        /**
         * The element type is shared with ComicDetailEpisodesResult. The array stays null until
         * the payload supplies it.
         */
        public ComicDetailEpisodesResult.ComicEpisode[] episodes;
        @JSONField(name = "episodes_count")
        public int episodesCount;
        public String episodeTitle;
        public int favoriteNew;
        @JSONField(name = "free_prompt")
        public String freePrompt;
        @JSONField(name = "is_coupon")
        public int isCoupon;
        @JSONField(name = "id")
        public int id;
        public int lastEpisode;
        public int lastNaturalEpisode;
        public int lastPosition;
        @JSONField(name = "author")
        public String mAuthor;
        @JSONField(name = "cartoon_status")
        public int mCartoonStatus;
        @JSONField(name = "collect_count")
        public int mCollectCount;
        @JSONField(name = "description")
        public String mDescription;
        @JSONField(name = "horizontal_image_path")
        public String mHorizontalImagePath;
        @JSONField(name = "img_url")
        public String mImgUrl;
        @JSONField(name = "is_like")
        public boolean mIsLike;
        @JSONField(name = "like_count")
        public int mLikeCount;
        @JSONField(name = "link_image_url")
        public String mLinkImageUrl;
        @JSONField(name = "link_url")
        public String mLinkUrl;
        @JSONField(name = "other_tag")
        public String mOtherTag;
        @JSONField(name = "reward_prompt")
        public String mRewardPrompt;
        @JSONField(name = "reward_rice")
        public int mRewardRice;
        @JSONField(name = "share_url")
        public String mShareUrl;
        @JSONField(name = "show_type")
        public int mShowType;
        @JSONField(name = "status")
        public int mStatus;
        @JSONField(name = "subtitle")
        public String mSubtitle;
        @JSONField(name = "support_hd")
        public boolean mSupportHD;
        @JSONField(name = "tag_name")
        public String mTags;
        @JSONField(name = "title")
        public String mTitle;
        @JSONField(name = "type")
        public int mType;
        @JSONField(name = "update_time")
        public long mUpdateTime;
        @JSONField(name = "video_id")
        public int mVideoId;
        @JSONField(name = "watch_count")
        public int mWatchCount;
        public long recentDate;
        public int totalPosition;
        public int urlIndex;
        public int urlPosition;
        public int videoEpisodeId;
        public int videoId;

        /**
         * These values survive when the JSON omits a key. The -1 values set favoriteNew,
         * recentDate and videoEpisodeId apart from a real 0. Empty strings keep title, image URL
         * and description non-null. mType starts at 1, so isTypeOne() is true unless the payload
         * sets a type.
         */
        public ComicDetail() {
            this.favoriteNew = -1;
            this.recentDate = -1L;
            this.videoEpisodeId = -1;
            this.id = 0;
            this.mTitle = "";
            this.mImgUrl = "";
            this.mDescription = "";
            this.episodesCount = 0;
            this.episodes = null;
            this.mType = 1;
        }

        /**
         * Only exactly 1 enables coupons. 0, 2 or any other value returns false.
         */
        public boolean isCouponEnabled() {
            return this.isCoupon == 1;
        }

        /**
         * The type checks compare the raw int, so a value outside 1 to 4 matches none of them.
         */
        public boolean isTypeFour() {
            return 4 == this.mType;
        }

        public boolean isTypeThree() {
            return 3 == this.mType;
        }

        public boolean isTypeOne() {
            return 1 == this.mType;
        }

        public boolean isTypeTwo() {
            return 2 == this.mType;
        }

        /**
         * Labels use the JSON key names even for fields bound by Java name. Arrays.toString prints
         * "null" for an absent episodes array.
         */
        public String toString() {
            return "ComicDetail{id=" + this.id + ", name='" + this.mTitle + '\'' + ", subtitle='" + this.mSubtitle + '\'' + ", type=" + this.mType + ", author='" + this.mAuthor + '\'' + ", tags='" + this.mTags + '\'' + ", like_count=" + this.mLikeCount + ", collect_count=" + this.mCollectCount + ", watch_count=" + this.mWatchCount + ", img_url='" + this.mImgUrl + '\'' + ", description='" + this.mDescription + '\'' + ", update_time=" + this.mUpdateTime + ", status=" + this.mStatus + ", reward_rice=" + this.mRewardRice + ", episodes_count=" + this.episodesCount + ", video_id=" + this.mVideoId + ", share_url='" + this.mShareUrl + '\'' + ", show_type=" + this.mShowType + ", link_image_url='" + this.mLinkImageUrl + '\'' + ", link_url='" + this.mLinkUrl + '\'' + ", support_hd=" + this.mSupportHD + ", free_prompt='" + this.freePrompt + '\'' + ", reward_prompt='" + this.mRewardPrompt + '\'' + ", cartoon_status=" + this.mCartoonStatus + ", horizontal_image_path='" + this.mHorizontalImagePath + '\'' + ", is_coupon=" + this.isCoupon + ", other_tag='" + this.mOtherTag + '\'' + ", episodes=" + Arrays.toString(this.episodes) + ", last_episode=" + this.lastEpisode + ", last_position=" + this.lastPosition + ", last_natural_episode=" + this.lastNaturalEpisode + ", favoriteNew=" + this.favoriteNew + ", recentDate=" + this.recentDate + ", videoId=" + this.videoId + ", video_episode_id=" + this.videoEpisodeId + ", total_position=" + this.totalPosition + ", url_index=" + this.urlIndex + ", url_position=" + this.urlPosition + ", episode=" + this.episode + ", episode_title='" + this.episodeTitle + '\'' + '}';
        }
    }

    public String toString() {
        return "ComicDetailResult{data=" + this.detail + ", timestamp=" + this.timestamp + '}';
    }
}
