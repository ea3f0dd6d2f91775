/*
 * Maps a chapter reply, taking the chapter content from the data key and a second file address
 * from simplified_file_url.
 */
package com.sysato.comic.models.book;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class BookChapterResult extends RequestResult {
    @JSONField(name = "data")
    public String chapterData;
    @JSONField(name = "simplified_file_url")
    public String simplifiedFileUrl;
}
