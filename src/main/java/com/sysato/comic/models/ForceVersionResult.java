/*
 * Maps a version-check response: download URL, status text, version code and release notes.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ForceVersionResult {
    @JSONField(name = "downurl")
    public String mDownloadUrl;
    @JSONField(name = "status")
    public String mStatus;
    @JSONField(name = "versioncode")
    public int mVersionCode;
    @JSONField(name = "whatisnew")
    public String mWhatIsNew;

    /**
     * Matches success case-sensitively. A missing status is null and gives false without throwing.
     */
    public boolean isSuccess() {
        return "success".equals(this.mStatus);
    }
}
