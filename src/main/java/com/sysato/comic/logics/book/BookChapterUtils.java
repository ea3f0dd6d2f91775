/*
 * Loads chapter text in the background and splits it into screen pages for a reader. The static
 * load calls take a pooled ChapterLoadTask and register it in resultCache, so a second request for
 * the same chapter only swaps the callback, and then run the task on a TaskRunner queue. The task
 * reads a file or fetches bytes and decodes them. Non-empty text is posted to the main-thread
 * handler, while empty text is delivered at once; delivery removes the cache entry, calls the
 * callback and returns the task to the pool. The singleton instance holds the chapter text,
 * measures page-start offsets with ChapterTextPaint and tracks the reading position, which callers
 * move with resetPosition, readNextLine and the page moves.
 */
package com.sysato.comic.logics.book;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.context.SdkConfig;
import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;

import com.sysato.comic.models.book.BookChapterResult;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BookChapterUtils {
	/**
	 * Runs on the main looper; a message whose what is 65537 carries a finished ChapterLoadTask in
	 * obj, so delivery of non-empty content happens on the main thread.
	 */
	private static final Handler handler;
	private static final Object sLock;
	private static volatile BookChapterUtils sInstance;
	/**
	 * Maps a chapter to its in-flight task: an entry is added on submit and removed on delivery.
	 * Code guards it by synchronizing on the map itself.
	 */
	private static final HashMap<BookChapterResult, ChapterLoadTask> resultCache;
	/**
	 * True only if loading the "parser" library succeeded; decodeContent skips the native step
	 * otherwise.
	 */
	private static boolean nativeLoaded;
	/**
	 * Finished tasks wait here for reuse; guarded by synchronizing on the list.
	 */
	private static final LinkedList<ChapterLoadTask> taskPool;

	static {
		String local_chapter_directory = null, local_chapter_cache_directory = null;
		local_chapter_directory = SdkConfig.externalStoragePath + "text/";
		local_chapter_cache_directory = SdkConfig.cacheDirPath + "text/";
		sLock = new Object();
		taskPool = new LinkedList<ChapterLoadTask>();
		resultCache = new HashMap<BookChapterResult, ChapterLoadTask>();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				if (what == 65537) {
					deliverTaskResult((ChapterLoadTask) msg.obj);
				}
			}
		};

		boolean loaded = false;
		try {
			// A missing library raises UnsatisfiedLinkError, which is caught, so reading still
			// works with the native step off.
			System.loadLibrary("parser");
			loaded = true;
		} catch (UnsatisfiedLinkError e) {
			loaded = false;
		}
		nativeLoaded = loaded;
		// Both load paths below submit only to local_chapter_content_task.
		TaskRunner.createQueue("local_chapter_content_task", 5);
		TaskRunner.createQueue("web_chapter_content_task", 2);
	}

	/**
	 * Chapter text; every offset kept below indexes into it.
	 */
	public StringBuilder content = new StringBuilder();
	public int lineEnd;
	/**
	 * Offset in content where the current page starts.
	 */
	public int readPosition;
	/**
	 * Set to readPosition by resetPosition, then reused by readNextLine to hold the index of the
	 * paragraph's newline (-1 if none), and bumped past it once that newline is consumed.
	 */
	public int lineStart;
	private Context context;
	/**
	 * Ascending page-start offsets, the first always 0 after a rebuild; swapped and read under the
	 * static sLock, which every instance shares.
	 */
	private ConcurrentLinkedQueue<Integer> pageBreaks = new ConcurrentLinkedQueue<Integer>();
	/**
	 * Pixel height filled on the current page by readNextLine.
	 */
	private int usedHeight;
	/**
	 * Characters consumed on the current page, counting skipped newlines.
	 */
	public int consumedLength;

	private void syncPageIndex(int index) {
		setPositionFromBreaks(new Integer[this.pageBreaks.size()], index);
	}

	private void setPositionFromBreaks(Integer[] destArray, int index) {
		this.pageBreaks.toArray(destArray);
		// An index outside the array falls back to page 0; an empty pageBreaks throws
		// ArrayIndexOutOfBoundsException because slot 0 is missing.
		this.readPosition = destArray[index >= destArray.length || index < 0 ? 0 : index];
	}

	/**
	 * The lookup and submit happen under one resultCache lock, so two concurrent requests for one
	 * chapter can't both start tasks. A repeat request replaces the callback, and the earlier
	 * callback is never called.
	 */
	private static void loadChapterInternal(BookChapterResult result, boolean isTtsMode, ChapterCallback callback) {
		synchronized (resultCache) {
			ChapterLoadTask cached = getCachedTask(result);
			if (cached == null) {
				// In this path isTtsMode becomes the task's isLocal flag, choosing a file read
				// over a network fetch.
				ChapterLoadTask task = obtainLoadTask(result, isTtsMode, callback);
				cacheTask(result, task);
				TaskRunner.execute("local_chapter_content_task", task);
			} else {
				cached.setCallback(callback);
			}
		}
	}

	private static void loadChapterInternalWithOption(BookChapterResult result, boolean isTtsMode, boolean withFlag, ChapterCallback callback) {
		synchronized (resultCache) {
			ChapterLoadTask cached = getCachedTask(result);
			if (cached == null) {
				// In this path the second argument becomes useAlternateUrl and the third becomes
				// isLocal.
				ChapterLoadTask task = obtainLoadTaskWithOption(result, isTtsMode, withFlag, callback);
				cacheTask(result, task);
				TaskRunner.execute("local_chapter_content_task", task);
			} else {
				cached.setCallback(callback);
			}
		}
	}

	public static void loadChapter(BookChapterResult chapter, boolean isTtsMode, ChapterCallback callback) {
		loadChapterInternal(chapter, isTtsMode, callback);
	}

	public static void loadChapterWithOption(BookChapterResult chapter, boolean isTtsMode, boolean withFlag, ChapterCallback callback) {
		loadChapterInternalWithOption(chapter, isTtsMode, withFlag, callback);
	}

	/**
	 * Simulates line layout over the whole text and appends each page-start offset to queue. When
	 * another line would overflow, i is recorded and the height resets without advancing i, so
	 * that line starts the next page. Example with lineHeight 40, lineSpacing 10, pageHeight 100:
	 * lines fit at heights 0 and 50 (next 40, 90), but the third gives next 140 > 100, so a break
	 * is added.
	 */
	private ConcurrentLinkedQueue<Integer> computePageBreaks(ConcurrentLinkedQueue<Integer> queue) {
		ChapterTextPaint paint = ChapterTextPaint.getInstance(this.context);
		int length = this.content.length();
		int pageHeight = paint.pageHeight;
		int total = 0;
		int paragraphEnd = 0;
		int lineEnd = 0;
		int i = 0;
		while (i < length) {
			int next = total + paint.lineHeight;
			if (next > pageHeight) {
				queue.add(i);
				total = 0;
				continue;
			}
			// At a paragraph start lineEnd is capped at the next newline or text end, so breakLine
			// never wraps across paragraphs.
			if (i == paragraphEnd) {
				paragraphEnd = this.content.indexOf("\n", paragraphEnd);
				lineEnd = paragraphEnd != -1 ? paragraphEnd : length;
			}

			// The first character of the text or of a paragraph gets the indent width reserved.
			boolean indent = i <= 0 || this.content.charAt(i - 1) == '\n';

			int lineLength = paint.breakLine(this.content, i, lineEnd, paint.pageWidth, indent);
			if (lineLength > 0) {
				i += lineLength;
			}

			// The line ended on the newline: step past it and add paragraph spacing instead of
			// line spacing.
			if (i == paragraphEnd) {
				i += 1;
				paragraphEnd += 1;
				total = next + paint.paragraphSpacing;
			} else {
				total = next + paint.lineSpacing;
			}
		}
		return queue;
	}

	/**
	 * Exact-match linear search; returns -1 when the value is not a page start.
	 */
	private int indexOfPosition(Integer[] array, int value) {
		int idx = 0;
		while (idx < array.length) {
			if (value == array[idx]) {
				return idx;
			}
			++idx;
		}

		return -1;
	}

	/**
	 * Any IOException yields null.
	 */
	private static String readFileText(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			String s = readStreamText(fis);
			fis.close();
			return s;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the whole stream into memory in 1024-byte chunks, then decodes it. A null stream
	 * yields null; a read error closes the stream and yields null.
	 */
	private static String readStreamText(InputStream inStream) throws IOException {
		if (inStream == null) {
			return null;
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int read;

			while ((read = inStream.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}

			bytes.close();

			return decodeContent(bytes.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			inStream.close();
		} finally {
			bytes.close();
		}
		return null;
	}

	/**
	 * Decodes with the platform default charset.
	 */
	private static String decodeContent(byte[] rawData) {
		if (rawData == null) {
			return null;
		}

		if (nativeLoaded) {
			// the native parser works on the buffer itself
			nativeParseData(rawData, rawData.length);
		}
		return new String(rawData);
	}

	/**
	 * A file that exists but reads as null or empty is deleted, and null is returned.
	 */
	private static String loadLocalText(String path) {
		File file = new File(path);
		if (file.exists()) {
			String result = readFileText(file);
			if (!TextUtils.isEmpty(result)) {
				return result;
			}
			file.delete();
		}
		return null;
	}

	/**
	 * Fetches simplifiedFileUrl; the result is decoded only when fetchSync returns a byte array,
	 * otherwise null.
	 */
	private static String fetchBackupText(BookChapterResult chapter) {
		Object obj = WebLoader.fetchSync(new HttpRequest(chapter.simplifiedFileUrl).setRawData(true), null);
		String result = null;
		if (obj instanceof byte[]) {
			result = decodeContent((byte[]) obj);
		}
		return result;
	}

	/**
	 * Same as fetchBackupText but fetches chapterData.
	 */
	private static String fetchRemoteText(BookChapterResult chapter) {
		Object obj = WebLoader.fetchSync(new HttpRequest(chapter.chapterData).setRawData(true), null);
		String result = null;
		if (obj instanceof byte[]) {
			result = decodeContent((byte[]) obj);
		}
		return result;
	}

	/**
	 * Runs on the main thread through the handler for non-empty content, and directly on the
	 * worker thread when content is null or empty. Removing the cache entry first lets the next
	 * request for the chapter start a fresh task. The callback is read under the lock because
	 * setCallback can swap it concurrently.
	 */
	private static void deliverTaskResult(ChapterLoadTask task) {
		if (task == null) {
			return;
		}

		ChapterCallback callback;
		synchronized (resultCache) {
			removeFromCache(task.chapterResult);
			callback = task.callback;
		}
		if (callback != null) {
			callback.onContentLoaded(task.content);
		} else if (task.content != null) {
			task.content = null;
			task.chapterResult = null;
		}
		// The task is pooled right after the callback returns, so the next obtain can reinitialise
		// it.
		recycleTask(task);
	}

	private static void recycleTask(ChapterLoadTask task) {
		if (task == null) {
			return;
		}
		task.clearRefs();

		synchronized (taskPool) {
			taskPool.addLast(task);
		}
	}

	private static void removeFromCache(BookChapterResult chapter) {
		HashMap<BookChapterResult, ChapterLoadTask> cacheMap = resultCache;
		synchronized(cacheMap) {
			cacheMap.remove(chapter);
		}
	}

	/**
	 * Double-checked locking; the volatile field makes the constructed instance visible to other
	 * threads.
	 */
	public static BookChapterUtils getInstance() {
		if (sInstance == null) {
			Class<BookChapterUtils> cls = BookChapterUtils.class;
			synchronized(cls) {
				if (sInstance == null) {
					sInstance = new BookChapterUtils();
				}
			}
		}

		return sInstance;
	}

	/**
	 * Reuses a pooled task through init, or builds a new one.
	 */
	private static ChapterLoadTask obtainLoadTask(BookChapterResult chapterResult, boolean isTtsMode, ChapterCallback callback) {
		synchronized(taskPool) {
			ChapterLoadTask pooledTask = taskPool.poll();
			if (pooledTask != null) {
				pooledTask.init(chapterResult, isTtsMode, callback);
				return pooledTask;
			} else {
				ChapterLoadTask newTask = new ChapterLoadTask(chapterResult, isTtsMode, callback);
				return newTask;
			}
		}
	}

	private static ChapterLoadTask obtainLoadTaskWithOption(BookChapterResult chapterResult, boolean isTtsMode, boolean withFlag, ChapterCallback callback) {
		synchronized(taskPool) {
			ChapterLoadTask pooledTask = taskPool.poll();
			if (pooledTask != null) {
				pooledTask.initWithOption(chapterResult, isTtsMode, withFlag, callback);
				return pooledTask;
			} else {
				ChapterLoadTask newTask = new ChapterLoadTask(chapterResult, isTtsMode, withFlag, callback);
				return newTask;
			}
		}
	}

	private static ChapterLoadTask getCachedTask(BookChapterResult chapterResult) {
		HashMap<BookChapterResult, ChapterLoadTask> cacheMap = resultCache;
		synchronized(cacheMap) {
			return cacheMap.get(chapterResult);
		}
	}

	private static void cacheTask(BookChapterResult chapterResult, ChapterLoadTask task) {
		HashMap<BookChapterResult, ChapterLoadTask> cacheMap = resultCache;
		synchronized(cacheMap) {
			cacheMap.put(chapterResult, task);
		}
	}

	/**
	 * The context is what ChapterTextPaint.getInstance receives; this clears the text but leaves
	 * pageBreaks and positions.
	 */
	public void initWithContext(Context context) {
		this.context = context;
		this.content.setLength(0);
	}

	/**
	 * Recomputes breaks over the whole text and moves readPosition to the last page start, e.g.
	 * breaks [0, 300, 620] give 620.
	 */
	public void appendText(String text) {
		this.content.append(text);
		synchronized (BookChapterUtils.sLock) {
			this.pageBreaks.clear();
			this.pageBreaks.add(Integer.valueOf(0));
			this.pageBreaks = this.computePageBreaks(this.pageBreaks);
			int size = this.pageBreaks.size();
			Integer[] breakArray = new Integer[size];
			this.pageBreaks.toArray(breakArray);
			this.readPosition = breakArray[size - 1];
		}
	}

	/**
	 * Begins filling a page at readPosition; setting lineStart equal to it makes the first
	 * readNextLine look up the paragraph's newline.
	 */
	public void resetPosition() {
		this.usedHeight = 0;
		this.consumedLength = 0;
		this.lineStart = this.readPosition;
	}

	/**
	 * Breaks are computed outside the lock; only the swap and lookup are locked. Both scans pick
	 * the last break not above readPosition, forward when the old page index is in the first half,
	 * backward otherwise. Example: breaks [0, 300, 620] and readPosition 450 give idx 1, so
	 * readPosition becomes 300.
	 */
	public void updatePageIndex() {
		ConcurrentLinkedQueue<Integer> newQueue = new ConcurrentLinkedQueue<>();
		int idx = 0;
		newQueue.add(0);
		newQueue = this.computePageBreaks(newQueue);

		synchronized (sLock) {
			// Reads the page index from the old queue, before it is swapped.
			int pageIndex = this.getPageIndex();
			ConcurrentLinkedQueue<Integer> oldQueue = this.pageBreaks;
			int target = oldQueue.size();
			if (pageIndex < (target >> 1)) {
				this.pageBreaks = newQueue;
				target = this.pageBreaks.size();
				Integer[] breakArray = new Integer[target];
				this.pageBreaks.toArray(breakArray);
				for (int i = 0; i < target; i++) {
					int start = breakArray[i];
					int end = i + 1 < target ? breakArray[i + 1] : Integer.MAX_VALUE;
					int position = this.readPosition;
					if (position >= start && position < end) {
						idx = i;
						break;
					}
				}
			} else {
				this.pageBreaks = newQueue;
				target = this.pageBreaks.size();
				Integer[] breakArray = new Integer[target];
				this.pageBreaks.toArray(breakArray);
				for (int i = target - 1; i >= 0; i--) {
					int breakValue = breakArray[i];
					if (this.readPosition >= breakValue) {
						idx = i;
						break;
					}
				}
			}

			this.syncPageIndex(idx);
		}
	}

	/**
	 * Replaces the text without recomputing breaks or resetting positions.
	 */
	public void setText(String text) {
		this.content.setLength(0);
		this.content.append(text);
	}

	public void reset() {
		this.usedHeight = 0;
		this.readPosition = 0;
		this.lineStart = 0;
		this.lineEnd = 0;
		this.consumedLength = 0;
		synchronized (sLock) {
			this.pageBreaks.clear();
		}
		this.content.setLength(0);
	}

	public void setPosition(int position) {
		this.readPosition = position;
	}

	/**
	 * Advances by the characters read on this page; returns false when nothing lies beyond them.
	 */
	public boolean moveToNextPage() {
		if (this.readPosition + this.consumedLength < this.content.length()) {
			this.readPosition += this.consumedLength;
			return true;
		}
		return false;
	}

	/**
	 * Only succeeds when readPosition is exactly a page start; the first page or a mid-page
	 * position returns false.
	 */
	public boolean moveToPreviousPage() {
		synchronized (sLock) {
			Integer[] breakArray = new Integer[this.pageBreaks.size()];
			this.pageBreaks.toArray(breakArray);

			int idx = this.indexOfPosition(breakArray, this.readPosition);
			if (idx <= 0) {
				return false;
			}
			this.readPosition = breakArray[idx - 1];
			return true;
		}
	}

	public int getConsumedLength() {
		return this.consumedLength;
	}

	public int getPosition() {
		return this.readPosition;
	}

	/**
	 * Returns 0 both on the first page and when readPosition is not exactly a break.
	 */
	public int getPageIndex() {
		synchronized (sLock) {
			if (this.pageBreaks != null) {
				Integer[] breakArray = new Integer[this.pageBreaks.size()];
				this.pageBreaks.toArray(breakArray);

				int idx = this.indexOfPosition(breakArray, this.readPosition);
				if (idx <= 0) return 0;
				return idx;
			}

			return 0;
		}
	}

	/**
	 * Percent of the text up to the end of what was read, e.g. readPosition 200, consumed 50,
	 * length 1000 gives 25.0.
	 */
	public float getProgress() {
		if (this.content.length() > 0) {
			return (float)(this.readPosition + this.consumedLength) / ((float)this.content.length()) * 100.0f;
		}

		return 0.0f;
	}

	/**
	 * Lays out one line into outBuilder and returns 0 when the text is used up or the page is
	 * full, 5 when the line ended at a newline, 3 when more text remains and 1 when this line
	 * reached the end. lineHeight is added before the fullness check, so a refused line still
	 * counts in usedHeight.
	 */
	public final byte readNextLine(StringBuilder outBuilder) {
		if (this.readPosition + this.consumedLength >= this.content.length()) {
			return 0;
		}

		ChapterTextPaint paint = ChapterTextPaint.getInstance(this.context);
		this.usedHeight += paint.lineHeight;
		if (this.usedHeight > paint.pageHeight) {
			return 0;
		}

		int position = this.readPosition + this.consumedLength;
		int lineStart = this.lineStart;
		// True right after resetPosition or after a newline was skipped, so the next newline is
		// looked up once per paragraph.
		if (position == lineStart) {
			int newline = this.content.indexOf("\n", lineStart);
			this.lineStart = newline;
			this.lineEnd = newline == -1 ? this.content.length() : newline;
		}

		boolean needsIndent = false;
		// Indent applies only at paragraph starts and only when indentString is non-empty.
		if (paint.indentString.length() > 0) {
			needsIndent = position <= 0 || this.content.charAt(position - 1) == '\n';
		}

		int lineLength = paint.breakLine(this.content, position, this.lineEnd, paint.pageWidth, needsIndent);
		if (lineLength > 0) {
			outBuilder.append(this.content, position, position + lineLength);
			// Trimming covers the whole builder, and the indent is inserted afterwards so it is
			// not stripped.
			ChapterTextPaint.trimWhitespace(outBuilder);
			this.consumedLength += lineLength;
			if (needsIndent) {
				outBuilder.insert(0, paint.indentString);
			}
		}

		byte status;
		// Reaching lineStart means the line stopped at the newline; it is consumed here, and
		// lineStart then equals the next paragraph's first index.
		if (this.readPosition + this.consumedLength == this.lineStart) {
			this.consumedLength++;
			this.lineStart++;
			this.usedHeight += paint.paragraphSpacing;
			status = 5;
		} else {
			status = (this.readPosition + this.consumedLength) < this.content.length()
					? (byte) 3 : (byte) 1;
			this.usedHeight += paint.lineSpacing;
		}

		return status;
	}

	public int getPageCount() {
		synchronized (sLock) {
			return this.pageBreaks != null ? this.pageBreaks.size() : 1;
		}
	}

	/**
	 * Like appendText but keeps the reader's place. With readPosition > 0 it seeks to the last
	 * break strictly below it: breaks [0, 300, 620] give 300 for 450 but 0 for exactly 300. With
	 * readPosition 0 it jumps to page pageIndex, and an out-of-range index means page 0.
	 */
	public void appendTextAndSeek(String text, int pageIndex) {
		this.content.append(text);
		synchronized (BookChapterUtils.sLock) {
			this.pageBreaks.clear();
			this.pageBreaks.add(Integer.valueOf(0));
			ConcurrentLinkedQueue<Integer> breaks = this.computePageBreaks(this.pageBreaks);
			this.pageBreaks = breaks;
			int found = 0;
			if (this.readPosition > 0) {
				int size = this.pageBreaks.size();
				Integer[] breakArray = new Integer[size];
				this.pageBreaks.toArray(breakArray);
				int i = size - 1;
				while (true) {
					if (i < 0) {
						break;
					} else if (this.readPosition > breakArray[i]) {
						found = i;
						break;
					} else {
						i -= 1;
					}
				}

				this.readPosition = breakArray[found];
			} else {
				this.syncPageIndex(pageIndex);
			}
		}
	}

	/**
	 * Provided by the "parser" library; called only from decodeContent.
	 */
	public static native byte[] nativeParseData(byte[] data, int length);

	/**
	 * Pooled background job that loads one chapter's text and passes itself to delivery.
	 */
	private static class ChapterLoadTask extends BackgroundTask {
		private String content;
		private BookChapterResult chapterResult;
		private ChapterCallback callback;
		private boolean isLocal;
		private boolean useAlternateUrl;
		/**
		 * Empty or null text is delivered on this worker thread; otherwise the task is posted to
		 * the main-thread handler.
		 */
		@Override
		protected void doInBackground() {
			String rawContent = null;
			// isLocal chooses between reading a file and fetching over the network.
			// useAlternateUrl chooses simplifiedFileUrl over chapterData.
			if (this.isLocal) {
				if (this.useAlternateUrl) {
					rawContent = BookChapterUtils.loadLocalText(this.chapterResult.simplifiedFileUrl);
				} else {
					rawContent = BookChapterUtils.loadLocalText(this.chapterResult.chapterData);
				}
			} else {
				if (this.useAlternateUrl) {
					rawContent = BookChapterUtils.fetchBackupText(this.chapterResult);
				} else {
					rawContent = BookChapterUtils.fetchRemoteText(this.chapterResult);
				}
			}

			this.content = rawContent;
			if (TextUtils.isEmpty(rawContent)) {
				BookChapterUtils.deliverTaskResult(this);
				return;
			}
			Message msg = BookChapterUtils.handler.obtainMessage(65537);
			msg.obj = this;
			BookChapterUtils.handler.sendMessage(msg);
		}

		/**
		 * Drops the chapter and callback before pooling; content is left as is.
		 */
		public void clearRefs() {
			this.chapterResult = null;
			this.callback = null;
		}

		/**
		 * useAlternateUrl is reset because a pooled task may still carry it from a previous use.
		 */
		public void init(BookChapterResult chapterResult, boolean isTtsMode, ChapterCallback callback) {
			this.chapterResult = chapterResult;
			this.callback = callback;
			this.isLocal = isTtsMode;
			this.useAlternateUrl = false;
		}

		public void initWithOption(BookChapterResult chapterResult, boolean useAlternateUrl, boolean isLocal, ChapterCallback callback) {
			this.chapterResult = chapterResult;
			this.callback = callback;
			this.isLocal = isLocal;
			this.useAlternateUrl = useAlternateUrl;
		}

		public void setCallback(ChapterCallback callback) {
			this.callback = callback;
		}

		private ChapterLoadTask(BookChapterResult chapterResult, boolean isTtsMode, ChapterCallback callback) {
			this.chapterResult = chapterResult;
			this.callback = callback;
			this.isLocal = isTtsMode;
		}

		private ChapterLoadTask(BookChapterResult chapterResult, boolean useAlternateUrl, boolean isLocal, ChapterCallback callback) {
			this.chapterResult = chapterResult;
			this.callback = callback;
			this.isLocal = isLocal;
			this.useAlternateUrl = useAlternateUrl;
		}

	}
	/**
	 * content may be null or empty when loading failed, and is then delivered on the worker
	 * thread.
	 */
	public interface ChapterCallback {
		void onContentLoaded(String content);
	}
}
