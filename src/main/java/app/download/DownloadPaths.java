/*
 * Builds a download directory path by appending a download folder and a trailing separator to the
 * path StorageManager.INSTANCE supplies.
 */
package app.download;

import app.context.StorageManager;

import java.io.File;

// 获取路径
public class DownloadPaths {
	
	public static String getDownloadPath(){
		StringBuilder sb = new StringBuilder();
		sb.append(StorageManager.INSTANCE.getExternalFilesDirPath());
		sb.append(File.separator).append("download");
		sb.append(File.separator);
		return sb.toString();
	}
}
