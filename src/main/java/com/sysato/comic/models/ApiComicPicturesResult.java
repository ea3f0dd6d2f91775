/*
 * fastjson model of a comic's picture list, with a status, the pictures of the data array and an
 * array of backup image hosts.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache
public class ApiComicPicturesResult {

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "data")
    public ApiPictureResult[] pictures;

    /**
     * 该部漫画对应的备用域名
     */
    @JSONField(name = "backup_image_hosts")
    public String[] backupImageHosts;

    @JSONType
    public static class ApiPictureResult {

        @JSONField(name = "image_url")
        public String imageUrl;

        @JSONField(name = "width")
        public int width;

        @JSONField(name = "height")
        public int height;

        @JSONField(name = "size")
        public int size;

        /**
         * orderIndex and localPath carry no JSONField annotation, and nothing in this model sets
         * them, so they start at 0 and null.
         */
        public int orderIndex;

        public String localPath;
    }
}
