/*
 * Maps the structured body of a trend entry: an image, a title, two text lines, a score, a
 * star_pk_operation string, like and comment counts and free content text.
 */
package com.sysato.comic.models.trend;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class TidingItemContent {

    @JSONField(name = "image")
    public String image;

    @JSONField(name = "title")
    public String title;

    @JSONField(name = "line1")
    public String line1;

    @JSONField(name = "line2")
    public String line2;

    @JSONField(name = "score")
    public int score;

    @JSONField(name = "star_pk_operation")
    public String starPkOperation;

    /**
     * The server keys likeN and commentN map to likeCount and commentCount.
     */
    @JSONField(name = "likeN")
    public int likeCount;

    @JSONField(name = "commentN")
    public int commentCount;

    @JSONField(name = "content")
    public String content;
}
