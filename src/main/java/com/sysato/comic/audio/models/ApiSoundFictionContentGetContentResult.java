/*
 * Response model whose JSON "data" field is bound to content as a plain string. The class carries
 * local and memory cache annotations.
 */
package com.sysato.comic.audio.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.LocalCache;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@LocalCache
@MemoryCache
public class ApiSoundFictionContentGetContentResult extends RequestResult {

    @JSONField(name = "data")
    public String content;
}
