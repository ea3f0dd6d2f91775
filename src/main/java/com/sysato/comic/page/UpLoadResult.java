/*
 * Declares no fields; PageUploadTask uses only its inherited isSuccess check.
 */
package com.sysato.comic.page;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class UpLoadResult extends RequestResult {
}
