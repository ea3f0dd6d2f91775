/*
 * Maps one trend entry: an id marked @MaxId for the max-id paging in GetMaxIdTidingResult, a
 * numeric type, a URL, a creation time, title and subtitle, free text, a structured content object
 * and the acting user.
 */
package com.sysato.comic.models.trend;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.MaxId;

@JSONType
public class TidingItem {

    @JSONField(name = "id")
    @MaxId
    public int id;

    @JSONField(name = "type")
    public int type;

    @JSONField(name = "url")
    public String url;

    @JSONField(name = "created_at")
    public long createdAt;

    @JSONField(name = "title")
    public String title;

    @JSONField(name = "subtitle")
    public String subtitle;

    @JSONField(name = "content_text")
    public String contentText;

    @JSONField(name = "content_object")
    public TidingItemContent contentObject;

    @JSONField(name = "user")
    public TidingItemUserInfo user;
}
