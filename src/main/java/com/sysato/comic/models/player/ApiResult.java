/*
 * Empty base type marked for fastjson, which VideoSite extends.
 */
package com.sysato.comic.models.player;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiResult {
}
