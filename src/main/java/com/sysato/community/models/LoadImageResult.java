package com.sysato.community.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

/**
 * The answer to an image upload (forum/uploadImg): status "success" and the URL of the stored
 * image under "data".
 */
@JSONType
public class LoadImageResult {

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "data")
    public String data;
}
