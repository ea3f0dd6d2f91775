/*
 * Caches the external storage's free, used and total bytes in static fields and formats byte
 * counts as B, KB, MB or GB text. Only refreshStats updates the cache, and getAvailableBytes calls
 * it first. getTotalBytes and the text getters return whatever the last refresh stored, which is
 * zero before any refresh.
 */
package app.download;

import android.os.Environment;
import android.os.StatFs;

/**
 * 存储 , SD卡空间的情况.
 *
 */


public class StorageInfo {
	private static long availableBytes;     //可用空间
	private static long usedBytes;          //已用空间
	private static long totalBytes;         //总空间

	public static long getTotalBytes(){
		return totalBytes;
	}

	/**
	 * 以 xkb xMb x.xxGb 的形式返回大小
	 * 	decial:小数点精度	
	 */
	public static String formatSize(long sizeBytes, int decial){
		float size = sizeBytes;
		String postfix = "B";  
		// The unit is the largest power of 1024 the size reaches; for example 1536 bytes gives 1.5
		// in KB and prints as 1.50KB at two decimals.
		if(sizeBytes >= 1024 * 1024 * 1024) {   
			postfix = "GB";
			size = sizeBytes / (1024.0f * 1024 * 1024);
		} else if (sizeBytes >= 1024 * 1024) {   
			postfix = "MB";
			size = sizeBytes / (1024.0f * 1024);
		} else if (sizeBytes >= 1024) {    
			postfix = "KB";
			size = sizeBytes / (1024.0f);
		}
		// 拼接参数
		if(decial >= 2)
			return String.format("%.2f%s", size, postfix);
		else if (decial == 1)
			return String.format("%.1f%s", size, postfix);

		// A precision of zero or below truncates the value, so 1536 bytes prints as 1KB.
		return String.format("%d%s", (int) size, postfix);  
	}

	/**
	 * 得到已用空间, 转换为合适的单位
	 */
	public static String getUsedText(){
		// Does not refresh, so it reports the used space from the last refreshStats call.
		return formatSize(usedBytes, 2);
	}
	/**
	 * 得到可用空间, 转换为合适的单位
	 */
	public static String getAvailableText() {
		return formatSize(availableBytes, 2);
	}

	/**
	 * 得到可用空间, byte字节数
	 */
	public static long getAvailableBytes(){
		// Refreshes first, so this value is current when it is called, unlike the values the other
		// getters return.
		refreshStats();
		return availableBytes;
	}

	/**
	 * 刷新状态
	 */
	@SuppressWarnings("deprecation")
	public static void refreshStats(){
		// 先检查是否有挂载了
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			try {
				StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());  
				// Both operands are long, so the product of block size and block count does not
				// overflow int on large volumes.
				availableBytes = (long) stat.getBlockSize() * ((long)stat.getAvailableBlocks()); 
				totalBytes = stat.getBlockSize() * (long)stat.getBlockCount(); 
				usedBytes = totalBytes - availableBytes; 
			} catch (Exception ex) {
				// Retries the same measurement once; if that also throws, all three values are set
				// to zero.
				try {
					StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());  
					availableBytes = (long) stat.getBlockSize() * ((long)stat.getAvailableBlocks()); 
					totalBytes = stat.getBlockSize() * (long)stat.getBlockCount(); 
					usedBytes = totalBytes - availableBytes;
				}  catch (Exception e) {
					usedBytes = totalBytes = availableBytes = 0;
				}
			}
		} else  { 
			// When external storage is not mounted, all three cached values read as zero.
			usedBytes = totalBytes = availableBytes = 0;
		}  
	}



	/**
	 * 外存是否挂载上. 本方法随调随刷新, 保证是最新状态.
	 */
	public static boolean isExternalStorageMounted() {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
}
