/*
 * History sync response nesting a result object under "data". That object in turn holds a hash, a
 * status and the history items under its own "data" key.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class SynchronousCloudHistoryResult extends RequestResult {
    /**
     * 历史数据
     */
    @JSONField(name = "data")
    public CloudHistoryResult historyData;

    @JSONType
    public static class CloudHistoryResult {
        @JSONField(name = "hash")
        public String hash;

        @JSONField(name = "status")
        public int status;

        @JSONField(name = "data")
        public UploadCloudHistory[] items;

        /**
         * Only status 1 counts as success; any other value, including an absent status left at 0,
         * returns false.
         */
        public boolean isSuccessful() {
            return status == 1;
        }
    }
}
