/*
 * Maps a paged search for community posts under @PageCache: data becomes the Post array marked
 * @PageData, and count becomes the total marked @PageTotalCount.
 */
package com.sysato.comic.models.search;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.sysato.community.models.Post;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.PageCache;
import com.bravovio.web.annotations.PageData;
import com.bravovio.web.annotations.PageTotalCount;

@JSONType
@PageCache
public class SearchPostResult extends RequestResult {

    @JSONField(name = "data")
    @PageData
    public Post[] mPosts;

    @JSONField(name = "count")
    @PageTotalCount
    public int mTotalCount;

}
