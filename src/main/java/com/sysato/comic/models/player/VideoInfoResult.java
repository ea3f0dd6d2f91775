/*
 * Maps a video's details reply: status and message strings plus a data object holding the title,
 * image, play addresses, episode list and lost episode numbers. It declares status and message as
 * its own fields instead of inheriting them from RequestResult. The class is marked with
 * MemoryCache. The toString methods nest down through VideoInfo, PlayAddress and Episode, so the
 * whole reply prints as one string.
 */
package com.sysato.comic.models.player;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.MemoryCache;

import java.util.Arrays;

@JSONType
@MemoryCache
public class VideoInfoResult {
    /**
     * Kept as a string, not an int.
     */
    @JSONField(name = "status")
    public String status;
    @JSONField(name = "message")
    public String message;
    @JSONField(name = "data")
    public VideoInfo videoInfo;


    @JSONType
    public static class VideoInfo {
        /**
         * Starts at -1 and stays -1 when the reply has no id.
         */
        @JSONField(name = "id")
        public int id = -1;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "image")
        public String image;
        /**
         * Each address gives a type, a name and a url, all strings.
         */
        @JSONField(name = "play_addresses")
        public PlayAddress[] playAddresses;
        /**
         * Read from its own key and not checked against the length of episodes.
         */
        @JSONField(name = "episodes_count")
        public int episodesCount;
        @JSONField(name = "episodes")
        public Episode[] episodes;
        /**
         * Episode numbers as plain ints, kept apart from the Episode objects.
         */
        @JSONField(name = "lost_episodes")
        public int[] lostEpisodes;

        @Override
        public String toString() {
            // Arrays go through Arrays.toString so nested addresses and episodes print their
            // fields. Labels such as episodeNum and addresses differ from the field names.
            return "VideoInfo{" +
                    "id=" + id +
                    ", title='" + title + '\'' +
                    ", image='" + image + '\'' +
                    ", addresses=" + Arrays.toString(playAddresses) +
                    ", episodeNum=" + episodesCount +
                    ", episodes=" + Arrays.toString(episodes) +
                    ", lostEpisodes=" + Arrays.toString(lostEpisodes) +
                    '}';
        }


        @JSONType
        public static class PlayAddress {
            @JSONField(name = "type")
            public String type;
            @JSONField(name = "name")
            public String name;
            @JSONField(name = "url")
            public String url;

            @Override
            public String toString() {
                return "PlayAddress{" +
                        "type='" + type + '\'' +
                        ", name='" + name + '\'' +
                        ", url='" + url + '\'' +
                        '}';
            }
        }

        @JSONType
        public static class Episode {
            @JSONField(name = "id")
            public int id;
            @JSONField(name = "title")
            public String title;
            /**
             * These three fields have no JSONField, so fastjson matches them by field name, to the
             * keys image, description and weight.
             */
            public String image;
            public String description;
            public int weight;

            @Override
            public String toString() {
                return "Episode{" +
                        "id=" + id +
                        ", title='" + title + '\'' +
                        ", image='" + image + '\'' +
                        ", description='" + description + '\'' +
                        ", weight=" + weight +
                        '}';
            }
        }
    }

    /**
     * Prints the wrapped info under the label data, which matches its JSON key.
     */
    @Override
    public String toString() {
        return "VideoInfoResult{" +
                "status='" + status + '\'' +
                ", message='" + message + '\'' +
                ", data=" + videoInfo +
                '}';
    }
}
