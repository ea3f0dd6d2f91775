/*
 * Reads downloaded images from the disk cache and tells complete files from partial ones. A url
 * maps to a file named by HashUtils.hash of the part after the host, and a finished download
 * carries an extra "_F" suffix. fetch decodes a complete file directly; for a partial one it asks
 * the server for the length and promotes the file to complete when the sizes match.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravovio.util.HashUtils;
import com.bravovio.web.HttpConnectUtils;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.HttpStreamResponse;

import java.io.File;
import java.io.IOException;

public class DiskBitmapFetcher implements ImageLoader.BitmapFetcher {
	protected DiskBitmapFetcher(){
		
	}
	public static DiskBitmapFetcher getInstance() {
		if (instance == null) {
			instance = new DiskBitmapFetcher();
		}
		return instance;
	}
	protected boolean ensureDirectory() {
		String cachePath = CachePaths.getCachePath();
		File file = new File(cachePath);
		// True when the cache directory already exists as a directory or mkdirs creates it.
		return (file.exists() && file.isDirectory()) || file.mkdirs();
	}

	protected static String getBasePath(String url) {
		StringBuilder sb = new StringBuilder(CachePaths.getCachePath());
		int idx = url.indexOf('/', 8);
		String rel = idx < 0 ? url : url.substring(idx + 1);
		sb.append(HashUtils.hash(rel));
		return sb.toString();
	}

	public static String getFilePath(String root, String url) {
		StringBuilder sb = new StringBuilder(root);
		int idx = url.indexOf('/', 8);
		String rel = idx < 0 ? url : url.substring(idx + 1);
		sb.append(HashUtils.hash(rel));
		// The extension runs from the last '.', such as ".png". A url whose last path segment has
		// no '.' gets no extension.
		int dot = url.lastIndexOf('.');
		if (dot > url.lastIndexOf('/')) {
			sb.append(url.substring(dot, url.length()));
		}
		return sb.toString();
	}
	
	public static String getCompleteFilePath(String url) {
		StringBuilder sb = new StringBuilder(CachePaths.getCachePath());
		int idx = url.indexOf('/', 8);
		String rel = idx < 0 ? url : url.substring(idx + 1);
		sb.append(HashUtils.hash(rel));
		// fetch gives a file this name by renaming it once its size matches the server's.
		sb.append("_F");
		return sb.toString();
	}

	@Override
	public Bitmap fetch(String url) {
		String completeFilePath = getCompleteFilePath(url);
		File completeFile = new File(completeFilePath);
		if(completeFile.exists()){
			Bitmap bitmap = BitmapFactory.decodeFile(completeFilePath);
			if (bitmap != null) {
				return bitmap;
			} else {
				// An undecodable complete file is deleted and null returned, so a later fetch no
				// longer finds it.
				completeFile.delete();
			}
		} else {
			String filePath = getBasePath(url);
			File file = new File(filePath);
			if (file.exists()) {
				// compare the local size with the remote one to see if the download completed
				long llen = file.length();
				HttpRequest req = new HttpRequest(url);
				HttpStreamResponse resp = HttpConnectUtils.connectStream(req);
				boolean exist = resp != null && resp.isSuccess() && resp.contentLength > 0;
				// Only the length is needed: the body is closed unread, which releases the connection.
				if (resp != null) {
					try {
						resp.inputStream.close();
					} catch (IOException ignored) {
					}
				}
				// Without a usable remote length, the partial file is decoded as it stands, giving
				// null if it does not decode.
				if (!exist) {
					Bitmap bitmap = BitmapFactory.decodeFile(filePath);
					if (bitmap != null) {
						return bitmap;
					} else {
						return null;
					}
				} else {
					long len = resp.contentLength;
					// Sizes that differ leave the partial file in place and fall through to null.
					if (llen == len) {
						if (file.renameTo(completeFile)) {
							Bitmap bitmap = BitmapFactory.decodeFile(completeFilePath);
							if (bitmap != null) {
								return bitmap;
							}
						}
					}
				}
			}
		}
		return null;
	}

	private static DiskBitmapFetcher instance;
}
