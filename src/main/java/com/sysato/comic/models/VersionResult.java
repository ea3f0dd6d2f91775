/*
 * Memory-cached version check result that maps the versioncode, downurl and whatisnew keys to the
 * latest version number, download link and release notes.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache
public class VersionResult {

	@JSONField(name = "versioncode")
	public int versionCode;

	@JSONField(name = "downurl")
	public String downloadUrl;

	@JSONField(name = "whatisnew")
	public String whatsNew;
}
