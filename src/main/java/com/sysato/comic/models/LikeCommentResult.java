/*
 * A fieldless result type, so any JSON body parses to an empty object.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class LikeCommentResult {
    public LikeCommentResult() {
    }
}
