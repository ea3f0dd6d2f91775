/*
 * Loads bitmaps by url off the main thread and delivers them to views or callbacks, merging
 * requests for one url and processor into a single ImageTask. Each request is a RequestNode linked
 * behind its task's head; a task first tries disk on the image_task queue and, on a miss, hands
 * its waiters to a download task on the web_image_task queue. Finished tasks reach finishTask on
 * the main thread through MainHandler, which serves each waiter and then pools nodes and tasks.
 * Soft-reference memory caches are kept per processor, and one lock guards lists, pools, pending
 * maps and links.
 */
package app.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ImageLoader {

	private static final String TASK_TYPE = "image_task";
	private static final String WEB_TASK_TYPE = "web_image_task";

	static {
		TaskRunner.createQueue(TASK_TYPE, 2);
		TaskRunner.createQueue(WEB_TASK_TYPE, 5);
	}
	/**
	 * Reentrant because doInBackground holds it while calling finishTask, which locks again.
	 */
	private static ReentrantLock lock = new ReentrantLock();
	private static final Handler mainHandler = new MainHandler();
	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> memoryCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	/**
	 * One cache per processor, so processed and raw bitmaps of the same url never mix.
	 */
	private static final ConcurrentHashMap<BitmapProcessor, ConcurrentHashMap<String, SoftReference<Bitmap>>> processorCaches = new ConcurrentHashMap<BitmapProcessor, ConcurrentHashMap<String, SoftReference<Bitmap>>>();
	private static final LinkedList<RequestNode> spareNodes = new LinkedList<RequestNode>();
	/**
	 * Nodes with a target, searched by findNode so that a target keeps a single request node.
	 */
	private static final LinkedList<RequestNode> activeNodes = new LinkedList<RequestNode>();

	private static final LinkedList<ImageTask> spareTasks = new LinkedList<ImageTask>();
	/**
	 * Running tasks for unprocessed loads by url; a request finding one here joins it instead of
	 * starting another.
	 */
	private static final ConcurrentHashMap<String, ImageTask> pendingTasks = new ConcurrentHashMap<String, ImageTask>();
	private static final ConcurrentHashMap<BitmapProcessor, ConcurrentHashMap<String, ImageTask>> pendingTasksByProcessor = new ConcurrentHashMap<BitmapProcessor, ConcurrentHashMap<String, ImageTask>>();

	private static class MainHandler extends Handler {
		public MainHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_FINISH_TASK) {
				finishTask((ImageTask) msg.obj);
			}
		}
	}

	/**
	 * Runs on the main thread for finished tasks, and from doInBackground with no waiters when
	 * handing over to a download. Removing the pending entry first makes later requests start a
	 * fresh task rather than join one whose waiters are being served.
	 */
	private static void finishTask(ImageTask task) {
		if (task == null) {
			return;
		}
		lock.lock();
		removePending(task.url, task.processor);
		lock.unlock();
		RequestNode next;
		for (RequestNode node = task.head.next; node != null; node = next) {
			// clear() drops the link, so keep the next node first
			next = node.next;
			lock.lock();
			activeNodes.remove(node);
			lock.unlock();
			if (node.display != null) {
				// A target collected since the request reaches the handler as null, which
				// DefaultDisplayer ignores.
				Object target = node.target == null ? null : node.target.get();
				node.display.showBitmap(target, task.bitmap);
			}
			if (node.callback != null)
				node.callback.onLoaded(task.url, task.bitmap);
			node.clear();
			lock.lock();
			spareNodes.addLast(node);
			lock.unlock();
		}
		// The task returns to the pool with its fields reset, so nothing may use it afterwards.
		lock.lock();
		recycleTask(task);
		lock.unlock();
	}

	/**
	 * Linear scan by identity; callers hold lock. A null target never matches, since such nodes
	 * are not kept in activeNodes.
	 */
	private static RequestNode findNode(Object target) {
		if (target == null) {
			return null;
		}
		Iterator<RequestNode> iter = activeNodes.listIterator();
		while (iter.hasNext()) {
			RequestNode node = iter.next();
			Object nodeTarget = node.target == null ? null : node.target.get();
			if (target == nodeTarget) {
				return node;
			}
		}
		return null;
	}

	/**
	 * A cleared soft reference counts as a miss and its entry is removed.
	 */
	private static Bitmap getCached(String url, BitmapProcessor processor) {
		ConcurrentHashMap<String, SoftReference<Bitmap>> cache = memoryCacheFor(processor);
		if (cache.containsKey(url)) {
			Bitmap bitmap = cache.get(url).get();
			if (bitmap != null)
				return bitmap;
			cache.remove(url);
		}
		return null;
	}

	private static void putCached(String url, BitmapProcessor processor, Bitmap bitmap) {
		ConcurrentHashMap<String, SoftReference<Bitmap>> cache = memoryCacheFor(processor);
		cache.put(url, new SoftReference<Bitmap>(bitmap));
	}

	private static ConcurrentHashMap<String, SoftReference<Bitmap>> memoryCacheFor(BitmapProcessor processor) {
		if (processor == null) {
			return memoryCache;
		}
		ConcurrentHashMap<String, SoftReference<Bitmap>> cache = processorCaches.get(processor);
		if (cache == null) {
			cache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
			// putIfAbsent keeps a single cache per processor if two threads create it at once.
			ConcurrentHashMap<String, SoftReference<Bitmap>> existing = processorCaches.putIfAbsent(processor, cache);
			if (existing != null) {
				cache = existing;
			}
		}
		return cache;
	}

	private static ImageTask getPendingTask(String url, BitmapProcessor processor) {
		ConcurrentHashMap<String, ImageTask> pending = pendingTasksFor(processor);
		return pending.get(url);
	}

	private static void putPending(String url, BitmapProcessor processor, ImageTask task) {
		ConcurrentHashMap<String, ImageTask> pending = pendingTasksFor(processor);
		pending.put(url, task);
	}

	private static void removePending(String url, BitmapProcessor processor) {
		ConcurrentHashMap<String, ImageTask> pending = pendingTasksFor(processor);
		pending.remove(url);
	}

	/**
	 * The plain get-then-put relies on every caller holding lock.
	 */
	private static ConcurrentHashMap<String, ImageTask> pendingTasksFor(BitmapProcessor processor) {
		if (processor == null)
			return pendingTasks;
		ConcurrentHashMap<String, ImageTask> pending = pendingTasksByProcessor.get(processor);
		if (pending == null) {
			pending = new ConcurrentHashMap<String, ImageTask>();
			pendingTasksByProcessor.put(processor, pending);
		}
		return pending;
	}

	private static void recycleTask(ImageTask task) {
		if (task == null) {
			return;
		}
		task.reset();
		spareTasks.addLast(task);
	}

	private static ImageTask obtainTask(String url, BitmapFetcher fetcher, BitmapProcessor processor, RequestNode node) {
		ImageTask task = spareTasks.poll();
		if (task != null) {
			task.init(url, fetcher, processor, node);
		} else {
			task = new ImageTask(url, fetcher, processor, node);
		}
		return task;
	}

	/**
	 * If the target already has a request, its node is cut out of the old task's waiter list and
	 * reused, so only the newest url reaches the view. Without a pending task for this url and
	 * processor, a new one starts with a null fetcher, which makes it check disk first.
	 */
	private static void submitDisplay(String url, BitmapFetcher fetcher, BitmapProcessor processor, DisplayHandler display, Object target) {
		lock.lock();
		RequestNode node = findNode(target);
		if (node != null) {
			// unlink the target's earlier request from its task
			if (node.prev != null) {
				node.prev.next = node.next;
			}
			if (node.next != null) {
				node.next.prev = node.prev;
			}
			node.setTarget(target, display);
		} else {
			node = spareNodes.poll();
			if (node != null) {
				node.setTarget(target, display);
			} else {
				node = new RequestNode(target, display);
			}
			// Null targets are not tracked, so they cannot be cancelled or replaced.
			if (target != null) {
				activeNodes.addFirst(node);
			}
		}
		ImageTask task = getPendingTask(url, processor);
		if (task != null) {
			task.addWaiter(node);
		} else {
			task = obtainTask(url, fetcher, processor, node);
			putPending(url, processor, task);
			TaskRunner.execute(TASK_TYPE, task);
		}
		lock.unlock();
	}

	/**
	 * Callback nodes never enter activeNodes, so they cannot be cancelled; a null callback still
	 * joins a task, which is how loadBitmap fills the cache.
	 */
	private static void submitCallback(String url, BitmapFetcher fetcher, BitmapProcessor processor, ImageCallback callback) {
		lock.lock();
		RequestNode node = spareNodes.poll();
		if (node != null) {
			node.setCallback(callback);
		} else {
			node = new RequestNode(callback);
		}
		ImageTask task = getPendingTask(url, processor);
		if (task != null) {
			task.addWaiter(node);
		} else {
			task = obtainTask(url, fetcher, processor, node);
			putPending(url, processor, task);
			TaskRunner.execute(TASK_TYPE, task);
		}
		lock.unlock();
	}

	/**
	 * Drops the target's waiting request, so a task finishing later cannot overwrite what dispatch
	 * has just shown.
	 */
	private static void cancelDisplay(Object target) {
		if (target == null)
			return;
		lock.lock();
		RequestNode node = findNode(target);
		if (node != null) {
			if (node.prev != null) {
				node.prev.next = node.next;
			}
			if (node.next != null) {
				node.next.prev = node.prev;
			}
			node.clear();
			spareNodes.addLast(node);
			activeNodes.remove(node);
		}
		lock.unlock();
	}

	/**
	 * Copies in 1024-byte chunks, printing the running byte count; a missing source does nothing
	 * and an IOException is swallowed, so a failed copy gives no sign.
	 */
	private static void copyFile(String oldPath, String newPath) {
		try {
			File file = new File(oldPath);
			if (file.exists()) {
				try (InputStream inStream = new FileInputStream(file);
						FileOutputStream fs = new FileOutputStream(newPath)) {
					byte[] buffer = new byte[1024];
					int length;
					int n = 0;
					while ((length = inStream.read(buffer)) != -1) {
						n += length;
						System.out.println(n);
						fs.write(buffer, 0, length);
					}
				}
			}
		} catch (IOException e) {

		}
	}

	/**
	 * Checks disk on the calling thread first; a hit copies the complete cache file into fileDir
	 * under hash plus extension, asks the media scanner to index it and returns the bitmap.
	 * Otherwise it returns null and queues an unprocessed load whose callback does the same copy
	 * and scan before passing the result on.
	 */
	public static Bitmap loadImage(final Context context, final String fileDir, final String url, final ImageCallback callback) {
		final String filePath = DiskBitmapFetcher.getFilePath(fileDir, url);
		Bitmap bm = DiskBitmapFetcher.getInstance().fetch(url);
		final String completePath = DiskBitmapFetcher.getCompleteFilePath(url);
		if (bm != null) {
			copyFile(completePath, filePath);
			scanMedia(context, filePath);
			return bm;
		} else {
			ImageCallback childCallback = new ImageCallback() {

				@Override
				public void onLoaded(String path, Bitmap bitmap) {
					if (bitmap != null) {
						copyFile(completePath, filePath);
						scanMedia(context, filePath);
					}
					if (callback != null)
						callback.onLoaded(path, bitmap);
				}
			};
			submitCallback(url, null, null, childCallback);
		}
		return null;
	}

	/**
	 * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with a file uri so the media scanner indexes the
	 * copy.
	 */
	private static void scanMedia(final Context context, String filePath) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(filePath);
		Uri uri = Uri.fromFile(file);
		intent.setData(uri);
		context.sendBroadcast(intent);
	}

	public static Bitmap displayWithHandler(String url, DisplayHandler display, Object target, int placeholder) {
		return dispatch(url, null, null, display, target, placeholder);
	}

	public static Bitmap displayWithProcessor(String url, BitmapProcessor processor, Object target, int placeholder) {
		return dispatch(url, null, processor, DefaultDisplayer.getInstance(), target, placeholder);
	}

	public static Bitmap display(String url, ImageView image, int defaultImage) {
		return dispatch(url, null, null, DefaultDisplayer.getInstance(), image, defaultImage);
	}

	/**
	 * Returns a bitmap only on a memory-cache hit, after showing it synchronously; otherwise it
	 * shows the placeholder, queues the load and returns null. A placeholder is shown only when it
	 * is above 0 and a handler exists.
	 */
	private static Bitmap dispatch(String url, BitmapFetcher fetcher, BitmapProcessor processor, DisplayHandler display, Object target, int placeholder) {
		if (TextUtils.isEmpty(url)) {
			if (display != null && placeholder > 0)
				display.showPlaceholder(target, placeholder);
			return null;
		}
		Bitmap bitmap = getCached(url, processor);
		if (bitmap != null) {
			// Cancelling first matters, or a pending task for this target would replace this
			// bitmap when it finishes.
			cancelDisplay(target);
			if (display != null)
				display.showBitmap(target, bitmap);
			return bitmap;
		} else {
			if (display != null && placeholder > 0)
				display.showPlaceholder(target, placeholder);
			submitDisplay(url, fetcher, processor, display, target);
		}
		return null;
	}

	public static Bitmap loadAsync(String url, ImageCallback callback) {
		return startLoad(url, null, null, callback);
	}

	public static Bitmap loadBitmap(String url) {
		return startLoad(url, null, null, null);
	}

	/**
	 * A cache hit calls the callback synchronously on the calling thread; a miss calls it later on
	 * the main thread.
	 */
	private static Bitmap startLoad(String url, BitmapFetcher fetcher, BitmapProcessor processor, ImageCallback callback) {
		if (TextUtils.isEmpty(url))
			return null;
		Bitmap bitmap = getCached(url, processor);
		if (bitmap != null) {
			if (callback != null)
				callback.onLoaded(url, bitmap);
			return bitmap;
		} else {
			submitCallback(url, fetcher, processor, callback);
		}
		return null;
	}

	public interface BitmapFetcher {

		public Bitmap fetch(String url);
	}

	/**
	 * Processors are map keys in processorCaches and the pending maps; CircleTransform keeps
	 * identity equality, so its shared instance is what lets its results be reused.
	 */
	public interface BitmapProcessor {

		public Bitmap process(Bitmap bitmap);
	}

	public interface DisplayHandler {

		public void showBitmap(Object target, Bitmap bitmap);

		public void showPlaceholder(Object target, int placeholder);
	}

	public interface ImageCallback {

		public void onLoaded(String url, Bitmap bitmap);
	}

	private static final int MSG_FINISH_TASK = 0x10000;

	/**
	 * One load of one url through one processor, with its waiting requests linked after head;
	 * pooled and reused through reset and init.
	 */
	private static class ImageTask extends BackgroundTask {

		public Bitmap bitmap;
		public BitmapProcessor processor;
		public BitmapFetcher fetcher;
		/**
		 * Sentinel that is never a waiter; waiters start at head.next, so any waiter can be
		 * unlinked through its prev.
		 */
		public RequestNode head = new RequestNode();
		public String url;

		public ImageTask(String url, BitmapFetcher fetcher, BitmapProcessor processor, RequestNode node) {
			init(url, fetcher, processor, node);
		}

		/**
		 * Pushes the node right after head, so waiters are served newest first.
		 */
		public void addWaiter(RequestNode node) {
			if (node == null)
				return;
			node.next = head.next;
			head.next = node;
			node.prev = head;
			if (node.next != null) {
				node.next.prev = node;
			}
		}

		@Override
		protected void doInBackground() {
			// A null fetcher marks the disk-only first stage.
			if (this.fetcher == null) {
				this.bitmap = DiskBitmapFetcher.getInstance().fetch(url);
				if(this.bitmap == null){
					// not on disk: hand the waiting requests over to a download task
					final String url = this.url;
					final BitmapProcessor processor = this.processor;
					lock.lock();
					RequestNode node = this.head;
					node = node.next;
					head.next = null;
					finishTask(this);
					ImageTask childTask = obtainTask(url, ImageDownloader.getInstance(), processor, node);
					putPending(url, processor, childTask);
					TaskRunner.execute(WEB_TASK_TYPE, childTask);
					lock.unlock();
					return;
				}
			} else {
				this.bitmap = fetcher.fetch(this.url);
			}
			if (this.bitmap != null && processor != null) {
				this.bitmap = processor.process(this.bitmap);
			}
			// A null result is also delivered through mainHandler, without being cached.
			if (this.bitmap == null) {
				Message msg = mainHandler.obtainMessage(MSG_FINISH_TASK);
				msg.obj = this;
				mainHandler.sendMessage(msg);
				return;
			}
			// Caching before posting lets requests arriving from now on hit memory; those already
			// waiting are served by finishTask.
			putCached(url, processor, this.bitmap);
			Message msg = mainHandler.obtainMessage(MSG_FINISH_TASK);
			msg.obj = this;
			mainHandler.sendMessage(msg);
		}

		/**
		 * Detaches the waiter list without touching the nodes, which finishTask has already
		 * pooled.
		 */
		public void reset() {
			this.url = null;
			this.processor = null;
			this.fetcher = null;
			this.bitmap = null;
			this.head.next = null;
		}

		public void init(String url, BitmapFetcher fetcher, BitmapProcessor processor, RequestNode node) {
			this.url = url;
			this.processor = processor;
			this.fetcher = fetcher;
			this.head.next = node;
			if (node != null)
				node.prev = head;
		}
	}

	// entry of the doubly linked list of requests waiting on one task
	private static class RequestNode {

		public DisplayHandler display;
		/**
		 * Held weakly so a pending request never keeps a view alive.
		 */
		public WeakReference<Object> target;
		public ImageCallback callback;
		public RequestNode prev;
		public RequestNode next;

		public RequestNode() {

		}

		public RequestNode(Object target, DisplayHandler display) {
			this.target = new WeakReference<Object>(target);
			this.display = display;
		}

		public RequestNode(ImageCallback callback) {
			this.callback = callback;
		}

		public void clear() {
			this.target = null;
			this.display = null;
			this.callback = null;
			this.prev = null;
			this.next = null;
		}

		public void setCallback(ImageCallback callback) {
			this.target = null;
			this.display = null;
			this.callback = callback;
			this.prev = null;
			this.next = null;
		}

		/**
		 * Clearing the links makes a pooled or reused node carry nothing from its old task.
		 */
		public void setTarget(Object target, DisplayHandler display) {
			this.target = new WeakReference<Object>(target);
			this.display = display;
			this.callback = null;
			this.prev = null;
			this.next = null;
		}
	}
}
