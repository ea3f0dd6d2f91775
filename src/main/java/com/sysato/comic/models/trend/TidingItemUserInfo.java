/*
 * Maps the user shown on a trend entry. The id is a string, the avatar comes from the image key,
 * and the VIP flag comes from isVipMovie.
 */
package com.sysato.comic.models.trend;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class TidingItemUserInfo {

    @JSONField(name = "id")
    public String id;

    @JSONField(name = "nickname")
    public String nickname;

    @JSONField(name = "name")
    public String name;

    @JSONField(name = "image")
    public String avatar;

    @JSONField(name = "isVipMovie")
    public boolean vip;

}
