/*
 * Maps one page of trend items. The class uses @PageCache with PagingMode.MAX_ID, and TidingItem
 * marks its id field with @MaxId.
 */
package com.sysato.comic.models.trend;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.PagingMode;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.PageCache;
import com.bravovio.web.annotations.PageData;

@JSONType
@PageCache(paging_mode = PagingMode.MAX_ID)
public class GetMaxIdTidingResult extends RequestResult {

    @PageData
    @JSONField(name = "data")
    public TidingItem[] mItems;

}
