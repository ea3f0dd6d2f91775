/*
 * Maps a room list response from JSON using fastjson: a numeric code and message, plus a data
 * object holding the list of rooms. Each class is annotated with PageCache, and the rooms field
 * with PageData.
 */
package com.sysato.community.models;

@com.alibaba.fastjson.annotation.JSONType
@com.bravovio.web.annotations.PageCache
public class RoomsList {

    /**
     * The response-level numeric code, distinct from each room's string code.
     */
    @com.alibaba.fastjson.annotation.JSONField(name = "code")
    public int code;

    @com.alibaba.fastjson.annotation.JSONField(name = "message")
    public java.lang.String message;

    @com.alibaba.fastjson.annotation.JSONField(name = "data")
    public Data data;

    @com.alibaba.fastjson.annotation.JSONType
    @com.bravovio.web.annotations.PageCache
    public static class Data {

        @com.alibaba.fastjson.annotation.JSONField(name = "rooms")
        @com.bravovio.web.annotations.PageData
        public java.util.List<Rooms> rooms;

        @com.alibaba.fastjson.annotation.JSONType
        @com.bravovio.web.annotations.PageCache
        public static class Rooms {

            /**
             * JSON key id maps to roomId, and uid to userId.
             */
            @com.alibaba.fastjson.annotation.JSONField(name = "id")
            public int roomId;
            @com.alibaba.fastjson.annotation.JSONField(name = "uid")
            public int userId;
            @com.alibaba.fastjson.annotation.JSONField(name = "nickname")
            public java.lang.String nickname;
            @com.alibaba.fastjson.annotation.JSONField(name = "gender")
            public java.lang.String gender;
            @com.alibaba.fastjson.annotation.JSONField(name = "avatar")
            public java.lang.String avatar;
            /**
             * A room's JSON code key is a string and lands in roomCode, separate from the response
             * code.
             */
            @com.alibaba.fastjson.annotation.JSONField(name = "code")
            public java.lang.String roomCode;
            @com.alibaba.fastjson.annotation.JSONField(name = "url")
            public java.lang.String url;
            @com.alibaba.fastjson.annotation.JSONField(name = "title")
            public java.lang.String roomTitle;
            @com.alibaba.fastjson.annotation.JSONField(name = "gameId")
            public java.lang.String gameId;
            @com.alibaba.fastjson.annotation.JSONField(name = "spic")
            public java.lang.String spic;
            @com.alibaba.fastjson.annotation.JSONField(name = "bpic")
            public java.lang.String bpic;
            /**
             * The online value is kept as a string, not a number.
             */
            @com.alibaba.fastjson.annotation.JSONField(name = "online")
            public java.lang.String online;
            /**
             * Numeric fields left out of the JSON stay 0.
             */
            @com.alibaba.fastjson.annotation.JSONField(name = "status")
            public int status;
            @com.alibaba.fastjson.annotation.JSONField(name = "videoId")
            public java.lang.String videoId;
            @com.alibaba.fastjson.annotation.JSONField(name = "verscr")
            public java.lang.String verscr;
            @com.alibaba.fastjson.annotation.JSONField(name = "positionType")
            public int positionType;
            @com.alibaba.fastjson.annotation.JSONField(name = "gameName")
            public java.lang.String gameName;
            @com.alibaba.fastjson.annotation.JSONField(name = "highlight")
            public int highlight;
            @com.alibaba.fastjson.annotation.JSONField(name = "fireworks")
            public java.lang.String fireworks;
            @com.alibaba.fastjson.annotation.JSONField(name = "fireworksHtml")
            public java.lang.String fireworksHtml;

            @Override
            public String toString() {
                // Labels use the JSON key names rather than the field names, and quote every value
                // except positionType and highlight, including the ints id, uid and status.
                return "Rooms{" +
                        "id='" + roomId + '\'' +
                        ", uid='" + userId + '\'' +
                        ", nickname='" + nickname + '\'' +
                        ", gender='" + gender + '\'' +
                        ", avatar='" + avatar + '\'' +
                        ", code='" + roomCode + '\'' +
                        ", url='" + url + '\'' +
                        ", title='" + roomTitle + '\'' +
                        ", gameId='" + gameId + '\'' +
                        ", spic='" + spic + '\'' +
                        ", bpic='" + bpic + '\'' +
                        ", online='" + online + '\'' +
                        ", status='" + status + '\'' +
                        ", videoId='" + videoId + '\'' +
                        ", verscr='" + verscr + '\'' +
                        ", positionType=" + positionType +
                        ", gameName='" + gameName + '\'' +
                        ", highlight=" + highlight +
                        ", fireworks='" + fireworks + '\'' +
                        ", fireworksHtml='" + fireworksHtml + '\'' +
                        '}';
            }
        }
    }
}
