/*
 * fastjson model whose nested CloudFavoriteItem type declares no fields.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class CloudFavorite {

    @JSONType
    public static class CloudFavoriteItem {
    }
}
