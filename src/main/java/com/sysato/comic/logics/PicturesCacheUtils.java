/*
 * Loads comic picture bitmaps from a local file cache or over HTTP, and sets up the Fresco image
 * pipeline with its own decoder, cache limits and URL rewriting. A PictureTask taken from taskPool
 * either decodes the cached file for its picture or downloads it. When a disk lookup misses, the
 * listener is passed to a new web task on the "web_pictures_task" queue. Downloads are saved under
 * getCacheDir at the path from buildCachePath and then decoded from that file. Successful results
 * travel through mainHandler to deliverResult, which hands the bitmap to the listener or recycles
 * it, then resets the task and returns it to the pool.
 */
package com.sysato.comic.logics;

import android.content.Context;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.disk.NoOpDiskTrimmableRegistry;
import com.facebook.common.internal.Supplier;
import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.memory.MemoryTrimmable;
import com.facebook.common.memory.NoOpMemoryTrimmableRegistry;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.references.CloseableReference;
import com.facebook.common.util.ByteConstants;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imageformat.ImageFormat;
import com.facebook.imageformat.ImageFormatChecker;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactoryProvider;
import com.facebook.imagepipeline.core.CloseableReferenceFactory;
import com.facebook.imagepipeline.debug.NoOpCloseableReferenceLeakTracker;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.decoder.DefaultImageDecoder;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.image.QualityInfo;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.platform.PlatformDecoder;
import com.facebook.imagepipeline.platform.PlatformDecoderFactory;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.HttpUrlConnectionNetworkFetcher;
import com.facebook.imagepipeline.producers.ProducerContext;
import com.facebook.soloader.SoLoader;
import com.sysato.comic.models.ApiComicPicturesResult.ApiPictureResult;
import com.bravovio.util.HashUtils;
import com.bravovio.web.HostTable;

import app.selection.AppUtils;
import app.context.SdkConfig;
import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

public class PicturesCacheUtils {
	/**
	 * Both directory paths are built once, when the class loads, from the SdkConfig values current
	 * at that moment.
	 */
	private static String primaryPictureDir = SdkConfig.externalStoragePath
			+ "picture/";
	private static String fallbackPictureDir = SdkConfig.cacheDirPath
			+ "picture/";

	/**
	 * Pool of reusable PictureTask objects. Every access goes through synchronized (taskPool) in
	 * obtainTask and recycleTask.
	 */
	private static final LinkedList<PictureTask> taskPool = new LinkedList<PictureTask>();
	/**
	 * Maps a picture to its queued task. deliverResult removes the entry, and the local-to-web
	 * hand-off puts one back for the new web task.
	 */
	private static final HashMap<ApiPictureResult, PictureTask> pendingTasks = new HashMap<ApiPictureResult, PicturesCacheUtils.PictureTask>();
	/**
	 * Set by the static block when the parser library loads. While it is false, both decode paths
	 * skip nativeParseData.
	 */
	private static boolean nativeLoaded = false;
	/**
	 * Shared copy buffer for downloadPicture, which locks on it while streaming a download into a
	 * file.
	 */
	private static byte[] readBuffer = new byte[1024 * 8];
	private static final long maxHeapBytes = Runtime.getRuntime()
			.maxMemory();
	/**
	 * A quarter of the maximum heap (for example, 256 MB gives 64 MB). initFresco uses it as both
	 * the bitmap cache size and the eviction-queue size.
	 */
	private static final int memoryCacheBytes = (int) (maxHeapBytes / 4);
	/**
	 * Bound to the main looper, so successful results reach deliverResult and their listener on
	 * the main thread. doInBackground posts them using the message code matched below.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 65536:
				deliverResult((PictureTask) msg.obj);
				break;
			}
		};
	};

	static {
		try {
			// A missing library is caught rather than thrown, so the class still loads, with
			// native parsing turned off.
			System.loadLibrary("parser");
			nativeLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			nativeLoaded = false;
		}
		TaskRunner.createQueue("local_pictures_task", 5);
		TaskRunner.createQueue("web_pictures_task", 2);
	}

	private static class ClearTask extends BackgroundTask {
		ClearCallback callback;

		ClearTask(ClearCallback cb) {
			callback = cb;
		}

		@Override
		public void doInBackground() {
			clearCacheDir();
			if (callback != null) {
				callback.onComplete();
			}
		}
	}

	public interface ClearCallback {
		public void onComplete();
	}

	public interface BitmapListener {
		public void onBitmapReady(int reqWidth, int reqHeight, Bitmap bitmap);
	}

	/**
	 * A single bitmap request. localOnly chooses between decoding from disk and downloading. After
	 * delivery the object is reset and pooled, so nothing may keep a reference to it.
	 */
	private static class PictureTask extends BackgroundTask {
		public ApiPictureResult pictureResult;
		public int reqWidth;
		public int reqHeight;
		public int sampleSize;
		public boolean localOnly;
		public BitmapListener listener;
		public Bitmap bitmap;

		public PictureTask(ApiPictureResult pic, int width, int height,
				int size, boolean local, BitmapListener cb) {
			init(pic, width, height, size, local, cb);
		}

		@Override
		protected void doInBackground() {
			if (localOnly) {
				bitmap = loadFromDisk(pictureResult, sampleSize);
				if (bitmap == null) {
					// Not on disk: hand the request over to the web queue
					final ApiPictureResult pic = pictureResult;
					final int w = reqWidth;
					final int h = reqHeight;
					final int size = sampleSize;
					final BitmapListener cb = listener;
					listener = null;
					// deliverResult resets this task and pools it, and obtainTask may return this
					// same object as the web task, which is why the fields were copied out above.
					// Because listener is cleared first, the caller is not notified of the disk
					// miss.
					deliverResult(PictureTask.this);
					PictureTask task = PicturesCacheUtils.obtainTask(pic, w, h,
							size, false, cb);
					// This must come after deliverResult, because deliverResult removes the
					// pending entry for this picture; the web task's entry is put back here.
					registerTask(pic, task);
					TaskRunner.execute("web_pictures_task", task);
					return;
				}
			} else {
				bitmap = downloadPicture(pictureResult, sampleSize);
			}

			// Failures are delivered directly from this background thread, so in that case the
			// listener receives a null bitmap off the main thread.
			if (bitmap == null) {
				deliverResult(PictureTask.this);
				return;
			}

			Message msg = mainHandler
					.obtainMessage(65536);
			msg.obj = this;
			mainHandler.sendMessage(msg);
		}

		/**
		 * sampleSize and localOnly are not cleared here; init overwrites every request field
		 * before the task is reused.
		 */
		public void reset() {
			pictureResult = null;
			reqWidth = -1;
			reqHeight = -1;
			bitmap = null;
			listener = null;
		}

		public void init(ApiPictureResult pic, int width, int height, int size,
				boolean local, BitmapListener cb) {
			pictureResult = pic;
			reqWidth = width;
			reqHeight = height;
			sampleSize = size;
			localOnly = local;
			listener = cb;
			AppUtils.recycleBitmap(bitmap);
		}
	}

	private static void registerTask(ApiPictureResult pic, PictureTask task) {
		pendingTasks.put(pic, task);
	}

	private static void clearCacheDir() {
		String storePath = getCacheDir();
		File cacheDir = new File(storePath);
		deleteRecursively(cacheDir);
	}

	public static void clearMemoryCache() {
		// Any failure while getting or clearing the pipeline is swallowed, so calling this before
		// initFresco does not throw.
		try {
			@SuppressWarnings("deprecation")
			ImagePipeline pipeline = Fresco.getImagePipeline();
			pipeline.clearMemoryCaches();
		} catch (Exception e) {
		}
		System.gc();
	}

	public static void scheduleClearCache() {
		TaskRunner.execute(new ClearTask(null));
	}

	private static Bitmap loadFromDisk(ApiPictureResult pic, int sampleSize) {
		String path = buildCachePath(pic.imageUrl);
		File file = new File(path);
		// A file that exists but does not decode is deleted, so the next request downloads the
		// picture again instead of failing on the same bytes.
		if (file.exists()) {
			Bitmap bitmap = decodeFile(path, pic.width, sampleSize);
			if (bitmap != null) {
				return bitmap;
			} else {
				file.delete();
			}
		}
		return null;
	}

	/**
	 * Static synchronized, so decodes through this method run one at a time across all threads.
	 * The whole stream is buffered in memory, and an empty stream or a read error yields null.
	 */
	private static synchronized Bitmap decodeStream(InputStream in, int ow,
			int sampleSize) {
		if (in == null) {
			return null;
		}

		Bitmap original = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024 * 8];
			int bytesRead = 0;
			while ((bytesRead = in.read(chunk)) != -1) {
				out.write(chunk, 0, bytesRead);
			}
			if (out.size() > 0) {
				byte[] bytes = out.toByteArray();
				original = decodeBytes(bytes, bytes.length, ow, sampleSize);
			}
		} catch (IOException e) {
		}

		return original;
	}

	private static Bitmap decodeFile(String path, int ow, int sampleSize) {
		if (path == null) {
			return null;
		}

		try {
			FileInputStream fis = new FileInputStream(path);
			Bitmap bitmap = decodeStream(fis, ow, sampleSize);
			fis.close();
			return bitmap;
		} catch (IOException e) {
		}

		return null;
	}

	private static Bitmap decodeBytes(byte[] data, int length, int ow,
			int sampleSize) {
		if (data == null) {
			return null;
		}

		try {
			if (nativeLoaded) {
				nativeParseData(data, length);
			}
			// Double the sample size until half the width fits the limit
			int inSampleSize = 1;
			// The sampleSize argument acts as a width limit. For example, with ow 1200 and a limit
			// of 300, width starts at 600, drops to 300, and inSampleSize becomes 2, giving a
			// bitmap 600 pixels wide. A limit of zero or less keeps inSampleSize at 1 and decodes
			// at full size with null options.
			if (sampleSize > 0) {
				int width = ow >> 1;
				while (width > sampleSize) {
					width >>= 1;
					inSampleSize <<= 1;
				}
			}
			Options options = null;
			// Options are created only when downsampling, so full-size decodes use BitmapFactory's
			// defaults.
			if (inSampleSize > 1) {
				options = new Options();
				options.inPurgeable = true;
				options.inSampleSize = inSampleSize;
			}
			ByteArrayInputStream bin = new ByteArrayInputStream(data);
			Bitmap original = BitmapFactory.decodeStream(bin, null, options);
			bin.close();
			return original;
		} catch (IOException e) {

		}
		return null;
	}

	private static native byte[] nativeParseData(byte[] data, int length);

	public static Bitmap downloadPicture(final ApiPictureResult result,
			int sampleSize) {
		// If the directory cannot be created, the network stream is decoded directly and nothing
		// is cached.
		boolean hasCacheDir = ensureCacheDir();
		String cachePath = null;
		FileOutputStream fos = null;
		HttpURLConnection con = null;
		InputStream in = null;

		try {
			con = (HttpURLConnection) new URL(HostTable.rewrite(result.imageUrl)).openConnection();
			con.setDoInput(true);
			con.connect();
			in = con.getInputStream();
			if (hasCacheDir) {
				cachePath = buildCachePath(result.imageUrl);

				File file = new File(cachePath);
				// An existing file is overwritten; any other entry at the path is deleted first.
				// If that delete fails, fos stays null and the picture is decoded from the network
				// stream without caching.
				if ((!file.exists() || file.isFile() || file.delete())) {
					fos = new FileOutputStream(cachePath);
				}
			}

			if (fos == null) {
				Bitmap bitmap = decodeStream(in, result.width, sampleSize);
				in.close();
				con.disconnect();
				return bitmap;
			}

			// The shared buffer stays locked for the whole copy, so concurrent downloads take
			// turns writing to disk.
			synchronized (readBuffer) {
				int len = 0;
				while ((len = in.read(readBuffer)) != -1) {
					if (len > 0) {
						fos.write(readBuffer, 0, len);
					}
				}
				fos.close();
				in.close();
				con.disconnect();
				// The picture is read back from the file it was just saved to, so it is decoded
				// the same way a later cache hit would be through loadFromDisk.
				return decodeFile(cachePath, result.width, sampleSize);
			}

		} catch (Exception e) {
			// A partly written cache file is deleted so that loadFromDisk never finds a truncated
			// picture. Any exception ends in a null result.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignored) {
				}
				new File(cachePath).delete();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}
		return null;
	}

	private static boolean deleteRecursively(File file) {
		if (!file.exists()) {
			return true;
		}
		if (file.isDirectory()) {
			// Results of deleting the children are ignored; the return value only reports whether
			// this entry itself was removed.
			for (File f : file.listFiles()) {
				deleteRecursively(f);
			}
		}
		return file.delete();
	}

	private static void deliverResult(PictureTask task) {
		if (task == null) {
			return;
		}

		removePendingTask(task.pictureResult);

		// With a listener, ownership of the bitmap passes to it. Without one, the bitmap is
		// recycled here. Either way, recycleTask then drops the task's reference to it.
		if (task.listener != null) {
			task.listener.onBitmapReady(task.reqWidth, task.reqHeight,
					task.bitmap);
		} else {
			if (task.bitmap != null) {
				task.bitmap.recycle();
				task.bitmap = null;
			}
		}

		recycleTask(task);
	}

	private static PictureTask obtainTask(ApiPictureResult pic, int width,
			int height, int sampleSize, boolean local, BitmapListener cb) {
		synchronized (taskPool) {
			// poll returns null on an empty pool, and in that case a new task is built.
			PictureTask task = taskPool.poll();
			if (task != null) {
				task.init(pic, width, height, sampleSize, local, cb);
			} else {
				task = new PictureTask(pic, width, height, sampleSize, local, cb);
			}
			return task;
		}
	}

	public static String buildCachePath(String url) {
		StringBuilder sb = new StringBuilder(getCacheDir());
		int index = url.indexOf('/', 8);
		if (index >= 0) {
			url = url.substring(index + 1);
		}
		return sb.append(HashUtils.hash(url)).toString();
	}

	public static String getCacheDir() {
		// The choice follows SdkConfig.externalStorageMounted on every call, so the directory can
		// switch if the mount state changes.
		if (SdkConfig.externalStorageMounted) {
			return primaryPictureDir;
		} else {
			return fallbackPictureDir;
		}
	}

	public static void initFresco(Context context) {
		if (Build.VERSION.SDK_INT < 21) {
			try {
				SoLoader.init(context, 0);
			} catch (IOException e) {
				throw new RuntimeException("Could not initialize SoLoader", e);
			}
		}
		PoolConfig poolConfig = PoolConfig.newBuilder().build();
		final PoolFactory poolFactory = new PoolFactory(poolConfig);
		PlatformDecoder decoder = PlatformDecoderFactory
				.buildPlatformDecoder(poolFactory, false);
		PlatformBitmapFactory bitmapFactory = PlatformBitmapFactoryProvider
				.buildPlatformBitmapFactory(poolFactory, decoder,
						new CloseableReferenceFactory(new NoOpCloseableReferenceLeakTracker()));
		// The disk cache lives in a "picture" folder under external storage. It is capped at 100
		// MB, dropping to 60 MB when disk space is low and 20 MB when it is very low.
		DiskCacheConfig diskCacheConfig = (DiskCacheConfig.newBuilder(context)
				.setBaseDirectoryPath(new File(SdkConfig.externalStoragePath))
				.setBaseDirectoryName("picture").setMaxCacheSize(100 * ByteConstants.MB)
				.setMaxCacheSizeOnLowDiskSpace(60 * ByteConstants.MB)
				.setMaxCacheSizeOnVeryLowDiskSpace(20 * ByteConstants.MB)
				.setDiskTrimmableRegistry(
						NoOpDiskTrimmableRegistry.getInstance())).build();
		// Entry counts and the per-entry size limit are unbounded, so only the byte limit from
		// memoryCacheBytes constrains the cache.
		final MemoryCacheParams memoryCacheParams = new MemoryCacheParams(
				memoryCacheBytes, Integer.MAX_VALUE, memoryCacheBytes,
				Integer.MAX_VALUE, Integer.MAX_VALUE);
		Supplier<MemoryCacheParams> memoryCacheParamsSupplier = new Supplier<MemoryCacheParams>() {
			@Override
			public MemoryCacheParams get() {
				return memoryCacheParams;
			}
		};
		DefaultImageDecoder imageDecoder = new DefaultImageDecoder(null, null,
				decoder) {
			@Override
			public CloseableImage decode(EncodedImage encodedImage, int length,
					QualityInfo qualityInfo, ImageDecodeOptions options) {
				// Only when the parser library is loaded and the format is still unknown after
				// sniffing the stream are the bytes copied, passed through nativeParseData,
				// repacked into a new pooled buffer and decoded as JPEG. Every other image goes to
				// the default decoder.
				if (nativeLoaded) {
					ImageFormat imageFormat = encodedImage.getImageFormat();
					if (imageFormat == null
							|| imageFormat == ImageFormat.UNKNOWN) {
						imageFormat = ImageFormatChecker
								.getImageFormat_WrapIOException(encodedImage
										.getInputStream());
					}
					// Unknown format: run the bytes through the native parser and decode them as JPEG
					if (ImageFormat.UNKNOWN == imageFormat) {
						try {
							CloseableReference<PooledByteBuffer> byteBufferRef = encodedImage.getByteBufferRef();
							if (byteBufferRef != null) {
								PooledByteBuffer pbb = byteBufferRef.get();
								if (pbb != null) {
									byte[] bb = new byte[pbb.size()];
									pbb.read(0, bb, 0, pbb.size());
									nativeParseData(bb, pbb.size());
									CloseableReference<PooledByteBuffer> finalRef = CloseableReference.of(poolFactory
											.getPooledByteBufferFactory()
											.newByteBuffer(bb));
									// EncodedImage keeps its own clone of finalRef, so finalRef
									// and the input image's references can be closed right away
									// while finalImage stays usable until the finally below.
									EncodedImage finalImage = new EncodedImage(finalRef);
									EncodedImage.closeSafely(encodedImage);
									CloseableReference.closeSafely(finalRef);
									CloseableReference
											.closeSafely(byteBufferRef);
									try {
										return decodeJpeg(finalImage, length,
												qualityInfo, options);
									} finally {
										EncodedImage.closeSafely(finalImage);
									}
								}
							}
						} finally {
							encodedImage.close();
						}
					}
				}
				return super.decode(encodedImage, length, qualityInfo, options);
			}
		};

		ImagePipelineConfig config = (ImagePipelineConfig.newBuilder(context)
				.setImageDecoder(imageDecoder)
				.setMemoryTrimmableRegistry(
						NoOpMemoryTrimmableRegistry.getInstance())
				.setBitmapMemoryCacheParamsSupplier(memoryCacheParamsSupplier)
				.setPlatformBitmapFactory(bitmapFactory)
				// Picture URLs go through the web layer's host setting, like its own requests.
				.setNetworkFetcher(new HttpUrlConnectionNetworkFetcher() {
					@Override
					public HttpUrlConnectionNetworkFetchState createFetchState(
							Consumer<EncodedImage> consumer, ProducerContext context) {
						return new HttpUrlConnectionNetworkFetchState(consumer, context) {
							@Override
							public Uri getUri() {
								// The rewrite is applied to each fetch's URI, so pipeline
								// downloads use the same rewritten URLs as downloadPicture.
								return Uri.parse(HostTable.rewrite(super.getUri().toString()));
							}
						};
					}
				})
				.setMainDiskCacheConfig(diskCacheConfig).experiment()
				.setPartialImageCachingEnabled(true).build());

		NoOpMemoryTrimmableRegistry.getInstance().registerMemoryTrimmable(
				new MemoryTrimmable() {
					@Override
					public void trim(MemoryTrimType trimType) {
						double suggestedTrimRatio = trimType
								.getSuggestedTrimRatio();
						if (MemoryTrimType.OnCloseToDalvikHeapLimit
								.getSuggestedTrimRatio() == suggestedTrimRatio
								|| MemoryTrimType.OnSystemLowMemoryWhileAppInBackground
										.getSuggestedTrimRatio() == suggestedTrimRatio
								|| MemoryTrimType.OnSystemLowMemoryWhileAppInForeground
										.getSuggestedTrimRatio() == suggestedTrimRatio) {
							ImagePipelineFactory.getInstance()
									.getImagePipeline().clearMemoryCaches();
						}
					}
				});

		Fresco.initialize(context, config);
	}

	private static boolean ensureCacheDir() {
		File cacheDir = new File(getCacheDir());
		// A plain file at the cache path makes this return false, and downloads then skip caching.
		return ((cacheDir.exists() && cacheDir.isDirectory()) || cacheDir
				.mkdirs());
	}

	private static void recycleTask(PictureTask task) {
		if (task == null) {
			return;
		}
		// Reset before pooling, so a pooled task holds no picture, listener or bitmap.
		task.reset();
		synchronized (taskPool) {
			taskPool.addLast(task);
		}
	}

	private static void removePendingTask(ApiPictureResult pic) {
		pendingTasks.remove(pic);
	}
}
