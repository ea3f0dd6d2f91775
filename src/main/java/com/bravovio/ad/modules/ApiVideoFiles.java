package com.bravovio.ad.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

/**
 * Ad video files to cache ahead (AdStore, /api/app/video/files).
 */
@JSONType
public class ApiVideoFiles {
    @JSONField(name = "files")
    public VideoFile[] files;

    @JSONType
    public static class VideoFile {
        @JSONField(name = "id")
        public String id;
        @JSONField(name = "url")
        public String url;
    }
}
