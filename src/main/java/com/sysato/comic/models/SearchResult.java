/*
 * Search response holding a total count, the page of hit items under "data", and a separate
 * recommendation list, each marked with the paging annotation it uses.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.ExtraData;
import com.bravovio.web.annotations.ExtraPageCache;
import com.bravovio.web.annotations.PageData;
import com.bravovio.web.annotations.PageTotalCount;

import java.util.ArrayList;

@JSONType
@ExtraPageCache
public class SearchResult extends RequestResult {

    /**
     * 总共的搜索条数
     */
    @PageTotalCount
    @JSONField(name = "total_count")
    public int mTotalCount;

    @PageData
    @JSONField(name = "data")
    public SearchItemResult[] data;

    @ExtraData
    @JSONField(name="recommend_data")
    public ArrayList<SearchItemResult> recommend_data;

    @JSONType
    public static class SearchItemResult {
    }
}
