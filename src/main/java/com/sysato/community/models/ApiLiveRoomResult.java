package com.sysato.community.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

/**
 * One live room of the zhanqi host (api/static/live.roomid/&lt;id&gt;.json), read by
 * ChannelApi.fetchLiveRoom. As with a RoomsList room, the stream id ("room_id") goes out as
 * room_id and the numeric room id ("id") into the play URI.
 */
@JSONType
public class ApiLiveRoomResult {

    @JSONField(name = "data")
    public RoomInfo roomInfo;

    @JSONType
    public static class RoomInfo {
        @JSONField(name = "room_id")
        public String roomId;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "uid")
        public int userId;
        @JSONField(name = "nickname")
        public String nickName;
        @JSONField(name = "id")
        public int videoId;
    }
}
