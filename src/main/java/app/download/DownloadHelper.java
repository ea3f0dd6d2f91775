package app.download;

import android.accounts.NetworkErrorException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.book.fiction.R;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.audio.models.ApiSoundFictionContentGetContentResult;
import com.sysato.comic.db.DownloadChapterProvider;
import com.sysato.comic.db.DownloadDetailProvider;
import com.sysato.comic.db.DownloadEpisodeProvider;
import com.sysato.comic.db.DownloadPictureProvider;
import com.sysato.comic.db.download.DownloadAudioBookManager;
import com.sysato.comic.db.download.DownloadAudioBookInfo;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ApiComicPicturesResult;
import com.sysato.comic.models.ApiComicPicturesResult.ApiPictureResult;
import com.sysato.comic.models.ComicDetailEpisodesResult.ComicEpisode;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.ComicDetailResult.ComicDetail;
import com.sysato.comic.models.DataHolder;
import com.sysato.comic.models.DownloadBookInfo;
import com.sysato.comic.models.DownloadDetailInfo;
import com.sysato.comic.models.DownloadEpisodeInfo;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.book.BookChapterResult;
import com.bravovio.util.ForegroundServiceHelper;
import com.bravovio.util.HashUtils;
import app.context.SdkConfig;
import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides helper methods for all download data.
 */
public class DownloadHelper 
{
	private static final String TAG = "DownloadHelper";
	
	/**
	 * These lists are null until the task started by init() has run, so nothing may read them
	 * before then. toBooks, toAudioBooks and getAudioProgress take bookLock for bookList and
	 * audioBookList; toEpisodes and getEpisodeProgress take episodeLock for episodeList.
	 */
	private static ArrayList<DownloadBookInfo> bookList;
	private static ArrayList<DownloadAudioBookInfo> audioBookList;
	private static ArrayList<DownloadEpisodeInfo> episodeList;
	private static ArrayList<DownloadDetailInfo> detailList;

	// Column names used by the queries.
	private static final String[] detailCartoonColumns = {
		"cartoon_id"};
	private static final String[] episodeCartoonColumns = {
		"cartoon_id"};
	private static final String[] pictureEpisodeColumns = {
		"episode_id"};
	private static final String[] chapterEpisodeColumns = {
		"episode_id"};
	private static final String[] pictureDownloadColumns = {
		"image_url",
		"download_status",
		"download_picture_size"};
	private static final String[] pictureSizeColumns = {
			"image_url",
			"download_picture_size"};
	/**
	 * loadUnfinishedChapter reads only these columns, and getColumnIndexOrThrow throws
	 * IllegalArgumentException for any column left out of this projection. The same holds for the
	 * picture projections above and their queries.
	 */
	private static final String[] chapterDownloadColumns = {
		"download_status",
		"download_url",
		"simplified_download_url"};

	/**
	 * Lock order used throughout: a synchronized static method (the class monitor) is entered
	 * before episodeLock or bookLock, never after. Code that holds only one of these locks must
	 * not call a synchronized method of this class, or two threads could end up waiting on each
	 * other.
	 */
	private static Object episodeLock = new Object();
	private static Object bookLock = new Object();
	
	/**
	 * Checks the purchase state of the given episodes.
	 * 
	 * @param episodes
	 *            The episodes to check purchase state.
	 *
	 * @return 1 if an episode still has to be paid for, 2 for fee type 6,
	 *         otherwise 0.
	 */
	public static int getPurchaseState(Context context, ArrayList<ComicEpisode> episodes)
	{
		// Scans from the last episode to the first and returns on the first episode that decides
		// the result. A VIP match there returns 0 without looking at earlier episodes. Null
		// episodes, a null feeInfo and fee types not listed here are skipped, and an empty list
		// yields 0. The list itself must not be null.
		for (int i = episodes.size() - 1; i >= 0; --i)
		{
			ComicEpisode episode = episodes.get(i);
			if (episode == null)
			{
				continue;
			}

			if (episode.feeInfo == null)
			{
				continue;
			}

			switch (episode.feeInfo.feeType)
			{

				case 1:
				{
					if ((episode.feeInfo.fee > 0)
							&& !episode.feeInfo.status)
					{
						return 1;
					}
					break;
				}

				case 2:
				{
					// A matching VIP kind ends the whole scan with 0. Otherwise the episode counts
					// as unpaid only when unlockDay is positive and status is false.
					if ((1 == episode.feeInfo.feeVipType) &&
							UserSession.isVip())
					{
						return 0;
					}
					else if ((2 == episode.feeInfo.feeVipType) &&
							UserSession.isAvVip())
					{
						return 0;
					}

					if ((episode.feeInfo.unlockDay > 0) && !episode.feeInfo.status)
					{
						return 1;
					}
					break;
				}

				case 4:
				{
					if (!episode.feeInfo.status)
					{
						return 1;
					}
					break;
				}

				case 3:
				case 5:
				{
					if ((1 == episode.feeInfo.feeVipType) &&
							UserSession.isVip())
					{
						return 0;
					}
					else if ((2 == episode.feeInfo.feeVipType) &&
							UserSession.isAvVip())
					{
						return 0;
					}

					if (!episode.feeInfo.status)
					{
						return 1;
					}

					break;
				}

				case 6:
				{
					// Fee type 6 returns 2 at once, whatever feeInfo.status or the VIP state is.
					return 2;
				}

				case 7:
				{
					if ((1 == episode.feeInfo.feeVipType) &&
							UserSession.isVip())
					{
						return 0;
					}
					else if ((2 == episode.feeInfo.feeVipType) &&
							UserSession.isAvVip())
					{
						return 0;
					}

					if (!episode.feeInfo.status)
					{
						return 1;
					}

					break;
				}
			}
		}

		return 0;
	}
	
	/**
	 * Checks if it is ok to download now.
	 * 
	 * @return True if downloading doesn't need user intervene.
	 */
	public static boolean canDownload(Context context)
	{
		final boolean canDownloadBy3G =
			PrefsHelper.canDownloadBy3g(context);
		
		// Cases no need for user intervene.
		if (!SdkConfig.networkConnected || SdkConfig.mobileConnected 
			|| canDownloadBy3G)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Loads all download records in the background and resumes the
	 * unfinished ones when the network allows it.
	 */
	public static void init(final Context context)
	{
		TaskRunner.execute(new BackgroundTask()
		{
			@Override
			protected void doInBackground()
			{
				// The lists are created before any load. loadEpisodeList and loadBookList save
				// rows through saveEpisode and updateBookChapter, which walk episodeList and
				// bookList via replaceEpisodeInfo and replaceBookInfo.
				DownloadHelper.bookList = new ArrayList<DownloadBookInfo>();
				DownloadHelper.audioBookList = new ArrayList<DownloadAudioBookInfo>();
				DownloadHelper.episodeList = new ArrayList<DownloadEpisodeInfo>();
				DownloadHelper.detailList = new ArrayList<DownloadDetailInfo>();
				DownloadHelper.loadEpisodeList(context);
				DownloadHelper.loadBookList(context);
				DownloadHelper.initAudioBookList();
				DownloadHelper.loadDetailList(context);

				if (DownloadHelper.episodeList.size() > 0)
				{
					final boolean canDownloadBy3G = PrefsHelper.canDownloadBy3g(context);
					// && binds tighter than ||, so this reads mobileConnected || (networkConnected &&
					// canDownloadBy3G). Resuming sends command 6 for every item not at status 2.
					if (SdkConfig.mobileConnected || SdkConfig.networkConnected && canDownloadBy3G)
					{
						DownloadHelper.resumeEpisodes(context);
					}
				}

				if (DownloadHelper.bookList.size() > 0)
				{
					final boolean canDownloadBy3G = PrefsHelper.canDownloadBy3g(context);
					if (SdkConfig.mobileConnected || SdkConfig.networkConnected && canDownloadBy3G)
					{
						DownloadHelper.resumeBooks(context);
					}
				}

				if (DownloadHelper.audioBookList.size() > 0)
				{
					final boolean canDownloadBy3G = PrefsHelper.canDownloadBy3g(context);
					if (SdkConfig.mobileConnected || SdkConfig.networkConnected && canDownloadBy3G)
					{
						DownloadHelper.resumeAudioBooks(context);
					}
				}
			}
		});
	}
	
	/**
	 * Adds the selected episodes of a detail to the download list.
	 * 
	 * @param context The context calls this method.
	 * @param detail The detail contains episodes to add.
	 * @param selectedEpisodes The episodes to add to download list.
	 */
	public static void updateComicDownloads(Context context, 
			ComicDetail detail, ArrayList<ComicEpisode> selectedEpisodes) 
	{
		DownloadDetailInfo detailInfo = DownloadHelper
				.getOrCreateDetail(detail);
		
		// Inserts the comic into database.
		if (detailInfo != null) 
		{
			// insertDetail skips the row if cartoon_id is already present.
			DownloadHelper.insertDetail(context, detailInfo);

			final File detailDir = new File(
					DownloadHelper.getDetailDirPath(detail.comicId));
			if (!detailDir.exists()) 
			{
				detailDir.mkdirs();
			}
		}

		// Types other than these three add nothing beyond the detail row and its directory.
		if (PrefsHelper.isComic(detail))
		{
			final List<DownloadEpisodeInfo> episodes = DownloadHelper
					.toEpisodes(selectedEpisodes, detail.comicId);
			DownloadHelper.saveEpisodeList(context, episodes);
			
			// saveEpisodeList runs first, so rows and directories exist before command 7 reaches
			// the service.
			for (int i = 0, size = episodes.size(); i < size; ++i) 
			{
				if (episodes.get(i) == null)
				{
					continue;
				}
				
				DownloadHelper.sendEpisodeAction(context, 7, episodes.get(i));
			}
			
			// Broadcast a message to update UI elements.
			final Intent intent =
				new Intent("download_update_comic_broadcast");
			intent.putExtra("download_detail_info", detailInfo.comicId);
			context.sendBroadcast(intent);
		}
		else if(PrefsHelper.isBook(detail))
		{
			final List<DownloadBookInfo> chapters = DownloadHelper
					.toBooks(selectedEpisodes, detail.comicId);
			DownloadHelper.saveBookList(context, chapters);
			for (int i = 0, size = chapters.size(); i < size; ++i)
			{
				if (chapters.get(i) == null)
				{
					continue;
				}
				
				DownloadHelper.sendBookAction(context, 7, chapters.get(i));
			}
			
			// Broadcast a message to update UI elements.
			final Intent intent =
				new Intent("download_update_book_broadcast");
			intent.putExtra("download_detail_info", detailInfo.comicId);
			context.sendBroadcast(intent);
		}
		else if(PrefsHelper.isAudioBook(detail))
		{
			final List<DownloadAudioBookInfo> books = DownloadHelper
					.toAudioBooks(selectedEpisodes, detail.comicId);
			DownloadHelper.saveAudioBookList(context, books);
			for (int i = 0, size = books.size(); i < size; ++i)
			{
				if (books.get(i) == null)
				{
					continue;
				}
				
				DownloadHelper.sendAudioBookAction(context, 7, books.get(i));
			}
		
			// Broadcast a message to update UI elements.
			final Intent intent =
				new Intent("download_update_audio_book_broadcast");
			intent.putExtra("download_detail_info", detailInfo.comicId);
			context.sendBroadcast(intent);
		}
	}
	
	public static void sendBookAction(Context context, int type, DownloadBookInfo info)
	{
		final Intent intent = new Intent("com.book.fiction.download.services.IDownloadBookService");
		final Bundle bundle = new Bundle(2);
		bundle.putInt("type", type);
		// Single-item extras use the key "detail_chapter_info" for books and audio books and
		// "detail_episode_info" for episodes. The send*Command methods put the same keys directly
		// on the intent.
		bundle.putParcelable("detail_chapter_info", info);
		intent.putExtras(bundle);
		// From Android 5.0, startService throws for an implicit intent. Setting the package to
		// this app makes the action resolve only here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		ForegroundServiceHelper.startForegroundService(context, intent);
	}
	
	public static void sendAudioBookAction(Context context, int type, DownloadAudioBookInfo info)
	{
		final Intent intent = new Intent("com.book.fiction.download.services.IDownloadAudioBookService");
		final Bundle bundle = new Bundle(2);
		bundle.putInt("type", type);
		bundle.putParcelable("detail_chapter_info", info);
		intent.putExtras(bundle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		ForegroundServiceHelper.startForegroundService(context, intent);
	}

	public static void sendEpisodeAction(Context context, int type, DownloadEpisodeInfo info)
	{
		final Intent intent = new Intent("com.book.fiction.download.services.IDownloadService");
		final Bundle bundle = new Bundle(2);
		bundle.putInt("type", type);
		bundle.putParcelable("detail_episode_info", info);
		intent.putExtras(bundle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		ForegroundServiceHelper.startForegroundService(context, intent);
	}

	/**
	 * Sends a command for one audio book chapter as plain intent extras.
	 */
	public static void sendAudioBookCommand(Context context, DownloadAudioBookInfo info, int type)
	{
		final Intent intent = new Intent("com.book.fiction.download.services.IDownloadAudioBookService");
		intent.putExtra("type", type);
		intent.putExtra("detail_chapter_info", info);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		ForegroundServiceHelper.startForegroundService(context, intent);
	}

	/**
	 * Sends a command for one book chapter as plain intent extras.
	 */
	public static void sendBookCommand(Context context, DownloadBookInfo info, int type)
	{
		final Intent intent = new Intent("com.book.fiction.download.services.IDownloadBookService");
		intent.putExtra("type", type);
		intent.putExtra("detail_chapter_info", info);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		ForegroundServiceHelper.startForegroundService(context, intent);
	}

	/**
	 * Sends a command for one episode as plain intent extras.
	 */
	public static void sendEpisodeCommand(Context context, DownloadEpisodeInfo info, int type)
	{
		final Intent intent = new Intent("com.book.fiction.download.services.IDownloadService");
		intent.putExtra("type", type);
		intent.putExtra("detail_episode_info", info);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		ForegroundServiceHelper.startForegroundService(context, intent);
	}
	
	/**
	 * Inserts one DownloadDetailInfo if it is not in the database yet.
	 * 
	 * @param context
	 *            The context.
	 * @param info
	 *            The info to insert.
	 */
	private static void insertDetail(Context context,
			DownloadDetailInfo info) 
	{
		// Do not insert it twice.
		if (DownloadHelper.hasDetail(context, info.comicId)) 
		{
			return;
		}
		
		ContentValues values = new ContentValues();
		values
				.put("cartoon_id", info.comicId);
		values.put("author", info.author);
		values.put("type", info.type);
		values.put(
				"episode_count",
				info.episodeCount);
		values.put("image_url",
				info.imageUrl);
		values.put("name", info.title);
		values.put("status", info.status);
		values.put(
				"download_episode_path",
				info.episodePath);
		// The column name keeps this spelling; loadDetailList sorts and reads by it.
		values.put(
				"timestaps",
				info.timestamp);
		
		context.getContentResolver().insert(DownloadDetailProvider.contentUri, values);
	}
	
	/**
	 * Saves list episodes.
	 * 
	 * @param context The context.
	 * @param episodes The episodes to save.
	 */
	private static void saveEpisodeList(Context context, 
			List<DownloadEpisodeInfo> episodes) 
	{
		for (int i = 0, size = episodes.size(); i < size; ++i) 
		{
			final DownloadEpisodeInfo info = episodes.get(i);
			if (info == null) 
			{
				continue;
			}
			
			// Stored episodes are not inserted twice, but their directory is still created.
			if (!hasEpisode(context, info.episodeId, 
					info.bookId)) 
			{
				DownloadHelper.insertEpisode(context, info);
			}
			
			// Make dirs.
			final File episodeDir = new File(getEpisodeDirPath(info.episodeId,
					info.bookId));
			if (!episodeDir.exists()) 
			{
				episodeDir.mkdirs();
			}
		}
	}

	private static List<DownloadBookInfo> toBooks(ArrayList<ComicEpisode> episodes, int comicId)
	{
		final ArrayList<DownloadBookInfo> results;
		synchronized (bookLock) {
			results = new ArrayList<DownloadBookInfo>();
			for (int i = 0, size = episodes.size(); i < size; ++i) {
				final ComicEpisode episode = episodes.get(i);
				final DownloadBookInfo info = new DownloadBookInfo();
				info.bookId = comicId;
				info.sourceId = episode.id;
				// The server index is one-based and is stored zero-based: index 1 becomes
				// sortIndex 0. toComicEpisodeFromBook adds the 1 back.
				info.sortIndex = episode.index - 1;
				info.priority = 2;
				info.title = episode.title;
				// Status 6 marks a new item, and hasUnfinishedBook counts it as unfinished.
				// insertChapter still creates the database row with status 1.
				info.downloadStatus = 6;
				info.savePath = null;
				// lastUpdated holds twice the episode size: a size of 1500 is stored as 3000.
				// insertChapter writes it to episode_size, getBookProgress reports it, and
				// loadBookList copies it to downloadedBytes when the file is complete.
				info.lastUpdated = episode.size << 1;

				DownloadHelper.bookList.add(info);
				results.add(info);
			}
		}

		return results;
	}
	private static List<DownloadAudioBookInfo> toAudioBooks(ArrayList<ComicEpisode> episodes, int comicId)
	{
		final ArrayList<DownloadAudioBookInfo> results;
		synchronized (bookLock) {
			results = new ArrayList<DownloadAudioBookInfo>();
			for (int i = 0, size = episodes.size(); i < size; ++i) {
				final ComicEpisode episode = episodes.get(i);
				final DownloadAudioBookInfo info = new DownloadAudioBookInfo();
				info.audioBookId = comicId;
				info.episodeId = episode.id;
				info.episodeIndex = episode.index - 1;
				info.fileStatus = 2;
				info.title = episode.title;
				info.downloadStatus = 6;
				info.filePath = null;
				// Unlike toBooks, the size is stored as is, not doubled.
				info.size = episode.size;

				DownloadHelper.audioBookList.add(info);
				results.add(info);
			}
		}

		return results;
	}
	private static List<DownloadEpisodeInfo> toEpisodes(ArrayList<ComicEpisode> episodes, int comicId)
	{
		final ArrayList<DownloadEpisodeInfo> results;
		synchronized (episodeLock) 
		{
			results = new ArrayList<DownloadEpisodeInfo>();
			for (int i = 0, size = episodes.size(); i < size; ++i) 
			{
				final ComicEpisode episode = episodes.get(i);
				final DownloadEpisodeInfo info = new DownloadEpisodeInfo();
				// episodeId holds the comic id and bookId the episode id. Every query in this
				// class keeps that pairing, writing episodeId to cartoon_id and bookId to
				// episode_id.
				info.episodeId = comicId;
				info.bookId = episode.id;
				info.sortIndex = episode.index - 1;
				info.pageCount = 0;
				info.title = episode.title;
				info.fileSize = 0;
				info.downloadStatus = 6;
				
				// The episode directory path.
				info.checksum = getEpisodeDirPath(comicId, info.bookId);
				
				// checksum, set above, ends with '/', so buildPicturePath can append a file name
				// to it directly. savePath carries the episode image url, which insertEpisode
				// writes to image_url.
				info.savePath = episode.imgUrl;
				
				DownloadHelper.episodeList.add(info);
				results.add(info);
			}
		}
		
		
		return results;
	}
	
	/**
	 * Checks if there is any unfinished download tasks.
	 * 
	 * @return True if still there are unfinished ones.
	 */
	public static boolean hasUnfinishedAudioBook() 
	{
		// Statuses 1, 5 and 6 count as unfinished. toBooks, toAudioBooks and toEpisodes set 6 on
		// new items, and startWaitingTasks picks up 5.
		for (int i = 0; i < DownloadHelper.audioBookList.size(); ++i) 
		{
			final int status = DownloadHelper.audioBookList.get(i).downloadStatus;
			if (status == 1
					|| status == 6
					|| status == 5) 
			{
				return true;
			}
		}
		
		return false;
	}
	
	public static boolean hasUnfinishedEpisode()
	{
		for (int i = 0; i < DownloadHelper.episodeList.size(); ++i)
		{
			final int status = DownloadHelper.episodeList.get(i).downloadStatus;
			if (status == 1
					|| status == 6
					|| status == 5)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Checks if there is any unfinished download tasks.
	 * 
	 * @return True if still there are unfinished ones.
	 */
	public static boolean hasUnfinishedBook() 
	{
		for (int i = 0; i < DownloadHelper.bookList.size(); ++i) 
		{
			final int status = DownloadHelper.bookList.get(i).downloadStatus;
			if (status == 1
					|| status == 6
					|| status == 5) 
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Gets the directory path to save all files for a episode.
	 * 
	 * @param episodeId
	 *            The {@code episodeId} to get files from.
	 * @param bookId
	 *            The {@code bookId} to get files from.
	 * @return The base path of the save files.
	 */
	private static String getEpisodeDirPath(int episodeId, int bookId) 
	{
		// The argument is only an initial capacity; the buffer grows as needed. Nothing is
		// inserted between the download path and the ids: comic 12, episode 345 add "12/345/".
		final StringBuffer sb = new StringBuffer(5);
		sb.append(DownloadPaths.getDownloadPath());
		sb.append(episodeId).append('/');
		sb.append(bookId).append('/');
		
		return sb.toString();
	}
	
	private static String getDetailDirPath(int comicId) 
	{
		final StringBuffer sb = new StringBuffer(3);
		// Detail, book and audio directories are built the same way, so a comic, a book and an
		// audio book with the same id share one directory.
		sb.append(DownloadPaths.getDownloadPath());
		sb.append(comicId).append('/');
		
		return sb.toString();
	}
	
	/**
	 * Gets the directory path to save all files for a book.
	 * 
	 * @param bookId
	 *            The {@code bookId} to get files from.
	 * @return The base path of the save files.
	 */
	private static String getBookDirPath(int bookId) 
	{
		final StringBuffer sb = new StringBuffer(3);
		sb.append(DownloadPaths.getDownloadPath());
		sb.append(bookId).append('/');
		
		return sb.toString();
	}
	
	private static String getAudioDirPath(int bookId) {
		final StringBuffer sb = new StringBuffer(3);
		sb.append(DownloadPaths.getDownloadPath());
		sb.append(bookId).append('/');

		return sb.toString();
	}
	
	/**
	 * Temporary file path for an episode url.
	 */
	public static String getTempEpisodePath(int bookId, String url)
	{
		final StringBuffer sb = new StringBuffer();
		sb.append(DownloadPaths.getDownloadPath());
		sb.append(bookId).append('/');
		// getPictureDirStatus and getFileStatus treat the ".tmp" suffix as an unfinished file.
		// getEpisodePath gives the same path without it.
		sb.append(HashUtils.hash(url)).append(".tmp");
		
		return sb.toString();
	}
	
	/**
	 * File path for an episode url.
	 */
	public static String getEpisodePath(int bookId, String url) 
	{
		final StringBuffer sb = new StringBuffer();
		sb.append(DownloadPaths.getDownloadPath());
		sb.append(bookId).append('/');
		sb.append(HashUtils.hash(url));
		
		return sb.toString();
	}
	
	/**
	 * Builds the path to save the pictures. We just use file name to generate a
	 * path in case of they come from the same episode. Picture used in
	 * ApiComicPicturesResult.
	 */
	public static String buildTempPicturePath(String savePath,
			String url) 
	{
		final StringBuffer sb = new StringBuffer();
		// savePath is appended as is and must end with a separator. Episode paths from
		// getEpisodeDirPath end with '/'.
		sb.append(savePath);
		sb.append(HashUtils.hash(url)).append(".tmp");

		return sb.toString();
	}
	
	/**
	 * Builds the path to save the pictures. We just use file name to generate a
	 * path in case of they come from the same episode. Picture used in
	 * ApiComicPicturesResult.
	 */
	public static String buildPicturePath(String savePath, String url) 
	{
		final StringBuffer sb = new StringBuffer();
		sb.append(savePath);
		sb.append(HashUtils.hash(url));
		
		return sb.toString();
	}
	
	/**
	 * Builds the file path of a chapter, or null if the url has fewer than two
	 * path parts.
	 */
	public static String buildChapterPath(int bookId, String url, boolean simplified) 
	{
		// A null url throws here. Example: "a/b/c.txt" splits into three parts. The result is the
		// download path, then "7/" for book 7, then "b1" when simplified, then the url hash, with
		// no separator between the last two. A url with no '/' returns null.
		String[] parts = url.split("/");
		if (parts.length >= 2)
		{
			final StringBuffer sb = new StringBuffer();
			sb.append(DownloadPaths.getDownloadPath());
			sb.append(bookId).append('/');
			sb.append(parts[parts.length - 2]).append((simplified ? 1 : 0));
			sb.append(HashUtils.hash(url));

			return sb.toString();
		}
		return null;
	}
	
	/**
	 * Builds the temporary file path of a chapter.
	 */
	public static String buildTempChapterPath(int bookId, String url, boolean simplified)
	{
		// Unlike buildChapterPath, this leaves out the second-to-last url segment, so the
		// temporary name is not the final name plus ".tmp". For book 7, simplified, the result is
		// "7/1" followed by the hash and ".tmp".
		final StringBuffer sb = new StringBuffer();
		sb.append(DownloadPaths.getDownloadPath());
		sb.append(bookId).append('/');
		sb.append((simplified ? 1 : 0)).append(HashUtils.hash(url)).append(".tmp");
		
		return sb.toString();
	}
	
	/**
	 * Deletes one chapter info from the database.
	 * 
	 * @param context
	 *            The context for operations.
	 * @param chapterId
	 *            The book id to remove from.
	 * @param episodeId
	 *            The episode id to remove.
	 * @return The number of affected rows.
	 */
	public static synchronized int deleteChapter(Context context, int chapterId, int episodeId) 
	{
		// Ids are appended as integers, so no quoting is needed.
		StringBuffer deleteSql = new StringBuffer();
		deleteSql
				.append("book_id")
				.append("=")
				.append(chapterId);
	
		deleteSql.append(" AND ");
		deleteSql
				.append("episode_id")
				.append("=")
				.append(episodeId);
		
		return context.getContentResolver().delete(DownloadChapterProvider.chapterUri, deleteSql.toString(), null);
	}
	
	/**
	 * Deletes one detail info from the database by id.
	 * 
	 * @param context
	 *            The context for operations.
	 * @param cartoonId
	 *            The id to remove from.
	 * @return The number of affected rows.
	 */
	private static synchronized int deleteDetailRows(Context context, int cartoonId) 
	{
		final StringBuffer deleteSql = new StringBuffer();
		deleteSql
				.append("cartoon_id")
				.append("=")
				.append(cartoonId);
		
		return context.getContentResolver().delete(DownloadDetailProvider.contentUri, deleteSql.toString(), null);
	}

	/**
	 * Deletes one episode info from the database by id.
	 *
	 * @param context
	 *            The context for operations.
	 * @param cartoonId
	 *            The id to remove from.
	 * @param bookId
	 *            The id to remove from.
	 * @return The number of affected rows.
	 */
	public static synchronized int deleteEpisodeRows(Context context, int cartoonId, int bookId)
	{
		final StringBuffer deleteSql = new StringBuffer();
		deleteSql
					.append("cartoon_id")
					.append("=")
					.append(cartoonId);

		deleteSql.append(" AND ");
		deleteSql
					.append("episode_id")
					.append("=")
					.append(bookId);

		return context.getContentResolver().delete(DownloadEpisodeProvider.contentUri, deleteSql.toString(),
					null);
	}

	/**
	 * Checks if a detail info exists in the database.
	 * 
	 * @param context
	 *            The context for operations.
	 * @param cartoonId
	 *            The detail id to find.
	 * @return True if it exists otherwise false.
	 */
	private static boolean hasDetail(Context context, int cartoonId) 
	{
		final StringBuffer searchSql = new StringBuffer();
		searchSql.append("cartoon_id")
				.append("=").append(cartoonId);
		
		Cursor cursor = context.getContentResolver().query(DownloadDetailProvider.contentUri, detailCartoonColumns, searchSql.toString(), null, null);
		
		boolean hasFound = false;
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				hasFound = true;
			}
			cursor.close();
		}
		
		return hasFound;
	}

	/**
	 * Checks if an episode exists in the database.
	 *
	 * @param context
	 *            The context for operations.
	 * @param cartoonId
	 *            The book id to find.
	 * @param bookId
	 *            The episode id to find.
	 * @return True if it exists otherwise false.
	 */
	private static boolean hasEpisode(Context context, int cartoonId, int bookId)
	{
		final StringBuffer searchSql = new StringBuffer();
		searchSql.append("cartoon_id")
					.append("=").append(cartoonId);
		searchSql.append(" AND ")
					.append("episode_id")
					.append("=").append(bookId);

		Cursor cursor = context.getContentResolver().query(DownloadEpisodeProvider.contentUri, episodeCartoonColumns, searchSql.toString(), null, null);

		boolean hasFound = false;
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				hasFound = true;
			}
			cursor.close();
		}

		return hasFound;
	}
	
	/**
	 * Use default quotes to quote values of string.
	 * 
	 * @param value
	 *            The value to quote.
	 * @return The quoted value.
	 */
	private static String quoteValue(String value) 
	{
		// Doubles single quotes so the value stays one SQL string literal.
		final String escaped = value == null ? null : value.replace("'", "''");
		// A null value appends the text null, giving the string literal 'null', not SQL NULL.
		// Example: O'Neil becomes 'O''Neil'.
		final StringBuffer result = new StringBuffer(3);
		result.append('\'').append(escaped).append('\'');
		return result.toString();
	}
	
	/**
	 * Checks if a picture exists in the database.
	 * 
	 * @param context
	 *            The context for operations.
	 * @param episodeId
	 *            The episode id to find.
	 * @param imageUrl
	 *            The picture url to find.
	 * @return True if it exists otherwise false.
	 */
	private static synchronized boolean hasPicture(Context context, int episodeId, String imageUrl)
	{
		// Ids are appended as plain integers; only the url, being text, goes through quoteValue.
		final StringBuffer searchSql = new StringBuffer(6);
		searchSql.append("episode_id").append("=")
				.append(episodeId);
		searchSql.append(" AND ")
				.append("image_url")
				.append("=").append(quoteValue(imageUrl));

		Cursor cursor = context.getContentResolver().query(DownloadPictureProvider.contentUri, pictureEpisodeColumns, searchSql.toString(), null, null);
		
		boolean hasFound = false;
		if (cursor != null) 
		{
			if (cursor.getCount() > 0) 
			{
				hasFound = true;
			}
			cursor.close();
		}

		return hasFound;
	}
	
	/**
	 * Checks if a chapter exists in the database.
	 * 
	 * @param context
	 *            The context for operations.
	 * @param episodeId
	 *            The episode id to find.
	 * @return True if it exists otherwise false.
	 */
	private static synchronized boolean hasChapter(Context context, int episodeId)
	{
		final StringBuffer searchSql = new StringBuffer(6);
		searchSql.append("episode_id").append("=")
				.append(episodeId);
		
		Cursor cursor = context.getContentResolver().query(DownloadChapterProvider.chapterUri, chapterEpisodeColumns, searchSql.toString(), null, null);

		boolean hasFound = false;
		if (cursor != null) 
		{
			if (cursor.getCount() > 0) 
			{
				hasFound = true;
			}
			cursor.close();
		}

		return hasFound;
	}
	
	/**
	 * Saves book list.
	 * 
	 * @param context The context.
	 * @param books The books to save.
	 */
	private static void saveBookList(Context context,
			List<DownloadBookInfo> books) 
	{
		for (int i = 0, size = books.size(); i < size; ++i) 
		{
			final DownloadBookInfo info = books.get(i);
			if (info == null) 
			{
				continue;
			}
			
			// Makes sure the data does not exist.
			if (!DownloadHelper.hasChapter(context, info.sourceId)) 
			{
				DownloadHelper.insertChapter(context, null, info);
			}
			
			// Make dirs.
			final File booksDir = new File(getBookDirPath(info.bookId));
			if (!booksDir.exists()) 
			{
				booksDir.mkdirs();
			}
		}
	}
	
	/**
	 * Saves audio book list.
	 *
	 * @param context The context.
	 * @param books The audio books to save.
	 */
	private static void saveAudioBookList(Context context,
			List<DownloadAudioBookInfo> books)
	{
		for (int i = 0, size = books.size(); i < size; ++i)
		{
			final DownloadAudioBookInfo info = books.get(i);
			if (info == null)
			{
				continue;
			}

			// addChapter is called for every item without a prior existence check.
			DownloadAudioBookManager.getInstance().addChapter(info);

			// Make dirs.
			final File booksDir = new File(getAudioDirPath(info.audioBookId));
			if (!booksDir.exists())
			{
				booksDir.mkdirs();
			}
		}
	}
	
	/**
	 * Loads the saved file paths of a chapter.
	 * 
	 * @param context
	 *            The context used to query chapters.
	 * @param episodeId
	 *            The episode id to load.
	 * @return The chapter paths, or null if not found.
	 */
	public static synchronized BookChapterResult loadChapterPaths(Context context,
			int episodeId) 
	{
		final StringBuffer searchSql = new StringBuffer(3);
		searchSql.append("episode_id").append("=")
				.append(episodeId);
		
		final ContentResolver resolver = context.getContentResolver();
		BookChapterResult result = new BookChapterResult();
		
		Cursor cursor = resolver.query(DownloadChapterProvider.chapterUri, null,
				searchSql.toString(), null, null);
		// Only the first row is read. No row or a null cursor returns null.
		if (cursor != null && cursor.getCount() > 0) 
		{
			cursor.moveToFirst();
			result.chapterData = cursor
					.getString(cursor
							.getColumnIndexOrThrow("download_file_path"));
			result.simplifiedFileUrl = cursor
					.getString(cursor
							.getColumnIndexOrThrow("simplified_download_file_path"));
			cursor.close();
		}
		else
		{
			if (cursor != null)
			{
				cursor.close();
			}
			return null;
		}
		
		return result;
	}

	/**
	 * Loads the download urls of a chapter that is not finished yet.
	 *
	 * @param context
	 *            The context used to query chapters.
	 * @param episodeId
	 *            The episode id to load.
	 * @return The chapter urls, or null if none or any url is empty.
	 */
	public static synchronized BookChapterResult loadUnfinishedChapter(Context context,
			int episodeId)
	{
		final StringBuffer searchSql = new StringBuffer(3);
		searchSql.append("episode_id").append("=")
				.append(episodeId);
		searchSql.append(" AND ")
				.append("download_status").append("<>").append(2);

		Cursor cursor = context.getContentResolver().query(DownloadChapterProvider.chapterUri, chapterDownloadColumns,
				searchSql.toString(), null, null);
		if (cursor == null)
		{
			return null;
		}

		// Only the first matching row is used.
		cursor.moveToFirst();
		if (cursor.getCount() == 0)
		{
			cursor.close();
			return null;
		}

		final BookChapterResult result = new BookChapterResult();
		if (cursor.getInt(cursor.getColumnIndexOrThrow("download_status")) != 2)
		{
			final String downloadUrl = cursor
					.getString(cursor.getColumnIndexOrThrow("download_url"));
			final String simplifiedUrl = cursor
					.getString(cursor.getColumnIndexOrThrow("simplified_download_url"));
			// Both urls must be non-empty. Either one empty returns null, as does a null cursor or
			// no matching row.
			if (TextUtils.isEmpty(downloadUrl))
			{
				cursor.close();
				return null;
			}

			if (TextUtils.isEmpty(simplifiedUrl))
			{
				cursor.close();
				return null;
			}

			result.chapterData = downloadUrl;
			result.simplifiedFileUrl = simplifiedUrl;
		}
		cursor.close();

		return result;
	}
	
	public static synchronized void saveChapterUrls(Context context, BookChapterResult result, DownloadBookInfo info)
	{
		synchronized (bookLock)
		{	
			final ContentValues values = new ContentValues();
			values.put("download_url", result.chapterData);
			values.put("download_file_path", buildChapterPath(info.bookId, result.chapterData, false));
			values.put("simplified_download_url", result.simplifiedFileUrl);
			values.put("simplified_download_file_path", buildChapterPath(info.bookId, result.simplifiedFileUrl, true));
			
			final StringBuffer whereSql = new StringBuffer();
			// Rows are matched by episode_id alone, without book_id. A path stays null when
			// buildChapterPath gets a url with fewer than two parts.
			whereSql.append("episode_id").append("=")
					.append(info.sourceId);
			
			final ContentResolver resolver = context.getContentResolver();
			resolver.update(DownloadChapterProvider.chapterUri, values, whereSql.toString(), null);
		}
	}
	
	/**
	 * Inserts a chapter if it does not exist in the database yet.
	 * 
	 * @param context
	 *            The context for operations.
	 * @param urls
	 *            The chapter urls, may be null.
	 * @param info
	 *            The book information to insert.
	 */
	public static synchronized void insertChapter(Context context, BookChapterResult urls, DownloadBookInfo info) 
	{
		synchronized (bookLock) 
		{
			// Makes sure the data does not exist.
			if (!DownloadHelper.hasChapter(context, info.sourceId)) 
			{
				final ContentValues values = new ContentValues();
				values.put("episode_id", info.sourceId);
				// New rows always start at status 1, whatever status the info carries. When urls
				// is null, the url and path columns stay unset.
				values.put("download_status", 1);
				values.put("book_id", info.bookId);
				values.put("episode_index", info.sortIndex);
				values.put("episode_size", info.lastUpdated);
				if (urls != null)
				{
					values.put("download_url", urls.chapterData);
					values.put("download_file_path", buildChapterPath(info.bookId, urls.chapterData, false));
					values.put("simplified_download_url", urls.simplifiedFileUrl);
					values.put("simplified_download_file_path", buildChapterPath(info.bookId, urls.simplifiedFileUrl, true));
				}
				values.put("title", info.title);
				
				final ContentResolver resolver = context.getContentResolver();
				resolver.insert(DownloadChapterProvider.chapterUri, values);
			}
		}
	}
	
	/**
	 * Updates one DownloadInfo after it's downloaded.
	 * 
	 * @param context
	 *            The context calls this method.
	 * @param info
	 *            The info to insert.
	 */
	public static synchronized void updateBookChapter(Context context,
			DownloadBookInfo info) 
	{
		// Since different thread may have different instance to the same info,
		// we have to sync all instances.
		synchronized (bookLock) 
		{
			// This swaps the stored list entry for this instance, so later reads of bookList see
			// the object the caller passed. "download_precent" must keep this spelling to match
			// loadBookList.
			replaceBookInfo(info);
			
			final ContentValues values = new ContentValues(4);
			values.put(
					"download_status",
					info.downloadStatus);
			values.put("download_precent", info.progress);
			values.put(
					"download_chapter_size",
					info.downloadedBytes);

			final StringBuffer whereSql = new StringBuffer(7);
			whereSql.append("book_id").append("=")
					.append(info.bookId);
			whereSql.append(" AND ")
					.append("episode_id")
					.append("=").append(info.sourceId);
			
			final ContentResolver resolver = context.getContentResolver();
			resolver.update(DownloadChapterProvider.chapterUri, values, whereSql.toString(), null);
		}
	}
	
	/**
	 * Updates one DownloadEpisodeInfo.
	 * 
	 * @param context
	 *            The context.
	 * @param info
	 *            The info to update.
	 */
	public static synchronized void saveEpisode(Context context,
			DownloadEpisodeInfo info) 
	{
		// Since different thread may have different instance to the same info,
		// we have to sync all instances.
		synchronized (episodeLock) 
		{
			// This makes the same swap in episodeList. fileSize goes to download_progress and
			// progress to download_percent_progress; loadEpisodeList reads them back from the same
			// columns.
			replaceEpisodeInfo(info);
			
			final ContentValues values = new ContentValues(4);
			values.put("total_episode_size", info.lastUpdated);
			values.put(
					"download_status",
					info.downloadStatus);
			values.put(
					"download_progress",
					info.fileSize);
			values.put("download_percent_progress",
					info.progress);

			final StringBuffer whereSql = new StringBuffer(7);
			whereSql.append("cartoon_id").append("=")
					.append(info.episodeId);
			whereSql.append(" AND ")
					.append("episode_id").append("=")
					.append(info.bookId);
			
			final ContentResolver resolver = context.getContentResolver();
			resolver.update(DownloadEpisodeProvider.contentUri, values, whereSql.toString(), null);
		}
	}

	/**
	 * Updates episode's total number of pictures.
	 *
	 * @param context
	 *            The context calls this method.
	 * @param cartoonId
	 *            The cartoon id.
	 * @param bookId
	 *            The episode id.
	 * @param pictureCount
	 *            The picture count to update.
	 */
	public static synchronized void updateEpisodePictureCount(Context context,
			int cartoonId, int bookId, int pictureCount)
	{
		for (int i = 0, size = DownloadHelper.episodeList.size(); i < size; i ++)
		{
			final DownloadEpisodeInfo info = DownloadHelper.episodeList.get(i);
			if ((cartoonId == info.episodeId)
					&& (bookId == info.bookId)) 
			{
				// retryCount holds the picture count. loadEpisodeList passes it to
				// getPictureDirStatus as the expected number of files.
				info.retryCount = pictureCount;
				break;
			}
		}

		// The in-memory entry is updated even when no row exists. The database is updated only
		// when hasEpisode finds one.
		if (hasEpisode(context, cartoonId, bookId))
		{
			final StringBuffer whereSql = new StringBuffer();
			whereSql.append("cartoon_id").append("=").append(cartoonId);
			whereSql.append(" AND ");
			whereSql.append("episode_id").append("=").append(bookId);

			final ContentValues values = new ContentValues(1);
			values.put("episode_pictures_count", pictureCount);

			final ContentResolver resolver = context.getContentResolver();
			resolver.update(DownloadEpisodeProvider.contentUri, values, whereSql.toString(), null);
		}
	}
	
	/**
	 * Inserts one picture if it does not exist yet.
	 * 
	 * @param context
	 *            The context for operations.
	 * @param info
	 *            The picture to insert.
	 * @param episodeInfo
	 *            The episode the picture belongs to.
	 */
	public static synchronized void insertPicture(Context context,
			ApiPictureResult info, DownloadEpisodeInfo episodeInfo) 
	{
		// Since different thread may have different instance to the same info,
		// we have to sync all instances.
		synchronized (episodeLock) 
		{
			// Makes sure the data does not exist.
			if (!hasPicture(context, episodeInfo.bookId, 
					info.imageUrl))
			{
				final ContentValues values = new ContentValues(6);
				// Pictures are keyed by the episode id (bookId) alone. The file path is the
				// episode directory held in checksum plus the url hash.
				values.put("episode_id", episodeInfo.bookId);
				values
						.put("download_status", 1);
				values
						.put("download_file_path",
								DownloadHelper.buildPicturePath(
										episodeInfo.checksum, info.imageUrl));
				values.put(
						"download_picture_height",
						info.height);
				values.put(
						"download_picture_width",
						info.width);
				values.put("download_picture_size", info.size);
				values.put("image_url", info.imageUrl);
				
				final ContentResolver resolver = context.getContentResolver();
				resolver.insert(DownloadPictureProvider.contentUri, values);
			}
		}
	}
	
	/**
	 * Loads all episodes and resets the status of unfinished ones.
	 * 
	 * @param context
	 *            The context used to query items.
	 */
	private static void loadEpisodeList(final Context context) 
	{
		final ContentResolver resolver = context.getContentResolver();
		
		Cursor cursor = resolver.query(DownloadEpisodeProvider.contentUri, null, null, null, 
				"episode_index DESC");
		// A null cursor leaves episodeList empty. Rows come in descending episode_index order.
		if (cursor == null) 
		{
			return;
		}
		
		cursor.moveToFirst();
		final int count = cursor.getCount();
		for (int i = 0; i < count; i++) 
		{
			final DownloadEpisodeInfo info = new DownloadEpisodeInfo();
			info.episodeId =
				cursor
					.getInt(cursor
							.getColumnIndexOrThrow("cartoon_id"));
			info.bookId =
				cursor
					.getInt(cursor
							.getColumnIndexOrThrow("episode_id"));
			info.lastUpdated =
				cursor
					.getLong(cursor
							.getColumnIndexOrThrow("total_episode_size"));
			info.checksum =
				cursor
					.getString(cursor
							.getColumnIndexOrThrow("download_file_path"));
			info.retryCount =
					cursor
					.getInt(cursor
							.getColumnIndexOrThrow("episode_pictures_count"));
			info.downloadStatus =
				cursor
					.getInt(cursor
							.getColumnIndexOrThrow("download_status"));
			info.fileSize =
				cursor
					.getInt(cursor
							.getColumnIndexOrThrow("download_progress"));
			info.progress =
				cursor
					.getFloat(cursor
							.getColumnIndexOrThrow(
									"download_percent_progress"));
			info.title =
				cursor
					.getString(cursor
							.getColumnIndexOrThrow("title"));
			info.savePath =
				cursor
					.getString(cursor
							.getColumnIndexOrThrow("image_url"));
			info.sortIndex =
				cursor
					.getInt(cursor
							.getColumnIndexOrThrow("episode_index"));
			
			// pageCount is reused here to hold the directory status from getPictureDirStatus: 0
			// complete, 1 partial, 2 missing, empty or over count. retryCount holds the stored
			// picture count.
			info.pageCount =
					getPictureDirStatus(info.checksum, info.retryCount);
			if (info.pageCount == 2) 
			{
				info.fileSize = 0;
				info.progress = 0;
				info.downloadStatus = 0;
				
				// This is saved before the add below, so replaceEpisodeInfo does not find this
				// instance and only the database row changes.
				DownloadHelper.saveEpisode(context, info);
			}
			else if (info.pageCount == 1)
			{
				long episodeSize = getPathSize(info.checksum);
				info.downloadStatus = 0;
				info.fileSize = episodeSize;
				// Progress is a percentage of the stored total: 3,000,000 of 12,000,000 bytes
				// gives 25.0. The division is done in double, so a stored size of 0 yields
				// Infinity or NaN rather than an exception.
				info.progress = 
					(float)(episodeSize * 1.0 / info.lastUpdated * 100);
				
				DownloadHelper.saveEpisode(context, info);
			}
			
			// Items whose directory is complete (status 0) keep the status and progress read from
			// the database.
			DownloadHelper.episodeList.add(info);
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * Deletes one audio book chapter and its detail if no chapter is left.
	 * 
	 * @param context
	 *            The context used to update items.
	 * @param info
	 *            The info to delete.
	 */
	public static synchronized void removeAudioBook(Context context,
			DownloadAudioBookInfo info)
	{
		if (info == null)
		{
			return;
		}

		// remove() matches by equals(), so the instance passed must equal the listed one. The
		// detail is removed only when no remaining chapter has this audioBookId.
		DownloadHelper.audioBookList.remove(info);

		DownloadAudioBookManager.getInstance().deleteChapter(info.audioBookId, info.episodeId);

		// Delete corresponding detail if it has no episodes left.
		final int audioBookId = info.audioBookId;
		boolean needRemove = true;
		for (int i = 0, size = DownloadHelper.audioBookList.size();
				i < size; ++i)
		{
			if (DownloadHelper.audioBookList.get(i).audioBookId == audioBookId)
			{
				needRemove = false;
				break;
			}
		}

		if (needRemove)
		{
			removeDetail(context, info.audioBookId);
		}
	}

	/**
	 * Deletes one book chapter and its detail if no chapter is left.
	 * 
	 * @param context The context used to update items.
	 * @param info The info to delete.
	 */
	public static synchronized void removeBook(Context context,
			DownloadBookInfo info) 
	{
		synchronized (bookLock) 
		{
			// remove() matches by equals(). deleteChapter removes rows by both book_id and
			// episode_id.
			DownloadHelper.bookList.remove(info);
			
			// Removes corresponding chapter.
			DownloadHelper.deleteChapter(context, info.bookId, info.sourceId);
			
			// Delete corresponding detail if it has no episodes left.
			final int bookId = info.bookId;
			boolean needRemove = true;
			for (int i = 0, size = DownloadHelper.bookList.size(); 
					i < size; ++i) 
			{
				if (DownloadHelper.bookList.get(i).bookId == bookId) 
				{
					needRemove = false;
					break;
				}
			}
			
			if (needRemove) 
			{
				removeDetail(context, info.bookId);
			}
		}
	}
	
	/**
	 * Deletes one episode and its detail if no episode is left.
	 * 
	 * @param context
	 *            The context used to update items.
	 * @param info
	 *            The info to delete.
	 */
	public static synchronized void removeEpisode(Context context,
			DownloadEpisodeInfo info) 
	{
		synchronized (episodeLock) 
		{
			// remove() matches by equals(). Only episodeList is checked below, while detailList
			// holds one entry per id for comics, books and audio books alike.
			DownloadHelper.episodeList.remove(info);
			
			// Removes corresponding episode.
			DownloadHelper.deleteEpisodeRows(context, info.episodeId,
					info.bookId);
			
			// Delete corresponding detail if it has no episodes left.
			final int episodeId = info.episodeId;
			boolean needRemove = true;
			for (int i = 0, size = DownloadHelper.episodeList.size(); 
					i < size; ++i) 
			{
				if (DownloadHelper.episodeList.get(i).episodeId == episodeId) 
				{
					needRemove = false;
					break;
				}
			}
			
			if (needRemove) 
			{
				removeDetail(context, info.episodeId);
			}
		}
	}
	
	private static DownloadDetailInfo findDetailById(int comicId) 
	{
		for (int i = 0, size = DownloadHelper.detailList.size(); i < size; ++i) 
		{
			if (comicId == DownloadHelper.detailList.get(i).comicId) 
			{
				return DownloadHelper.detailList.get(i);
			}
		}
		
		return null;
	}
	
	/**
	 * Deletes one detail from the list and the database by id.
	 */
	public static synchronized void removeDetail(Context context, int comicId) 
	{
		for (int i = DownloadHelper.detailList.size() - 1; i >= 0; --i) 
		{
			final DownloadDetailInfo info = DownloadHelper.detailList.get(i);
			// The loop stops at the first match. The database row is deleted and the broadcast
			// sent only when the id is in detailList.
			if (info.comicId == comicId) 
			{
				DownloadHelper.detailList.remove(info);
				DownloadHelper.deleteDetailRows(context, comicId);

				sendDeleteDetailBroadcast(context, info);

				break;
			}
		}
	}
	
	/**
	 * Loads all download details.
	 * 
	 * @param context
	 *            The context used to query items.
	 */
	private static void loadDetailList(final Context context) 
	{
		final ContentResolver resolver = context.getContentResolver();
		
		Cursor cursor = resolver.query(DownloadDetailProvider.contentUri, null, null, null, 
				"timestaps DESC");
		if (cursor == null) 
		{
			return;
		}
		
		cursor.moveToFirst();
		
		final int count = cursor.getCount();
		for (int i = 0; i < count; i++) 
		{
			final DownloadDetailInfo info = new DownloadDetailInfo();
			info.comicId =
				cursor
					.getInt(cursor
							.getColumnIndexOrThrow("cartoon_id"));
			info.title =
				cursor
					.getString(cursor
							.getColumnIndexOrThrow("name"));
			info.imageUrl =
				cursor
					.getString(cursor
							.getColumnIndexOrThrow("image_url"));
			info.episodeCount =
				cursor
					.getInt(cursor
							.getColumnIndexOrThrow("episode_count"));
			info.author =
				cursor
					.getString(cursor
							.getColumnIndexOrThrow("author"));
			info.type =
				cursor
					.getInt(cursor
							.getColumnIndexOrThrow("type"));
			info.status =
				cursor
					.getInt(cursor
							.getColumnIndexOrThrow("status"));
			info.timestamp =
				cursor
					.getLong(cursor
							.getColumnIndexOrThrow("timestaps"));
			info.episodePath =
				cursor
					.getString(cursor
							.getColumnIndexOrThrow(
							"download_episode_path"));
			
			DownloadHelper.detailList.add(info);
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	/**
	 * Loads all book chapters and resets their status from the saved files.
	 * 
	 * @param context
	 *            The context used to query items.
	 */
	private static void loadBookList(final Context context) 
	{
		final ContentResolver resolver = context.getContentResolver();
		
		Cursor cursor = resolver.query(DownloadChapterProvider.chapterUri, null, null, null, 
				"episode_index DESC");
		if (cursor == null) 
		{
			return;
		}
		
		cursor.moveToFirst();
		final int count = cursor.getCount();
		for (int i = 0; i < count; i++) 
		{
			final DownloadBookInfo info = new DownloadBookInfo();
			info.bookId =
				cursor
					.getInt(cursor
							.getColumnIndexOrThrow("book_id"));
			info.sourceId =
				cursor
					.getInt(cursor
							.getColumnIndexOrThrow("episode_id"));
			info.lastUpdated =
				cursor
					.getLong(cursor
							.getColumnIndexOrThrow("episode_size"));
			info.savePath =
				cursor
					.getString(cursor
							.getColumnIndexOrThrow("download_file_path"));
			info.localPath =
				cursor
					.getString(cursor
							.getColumnIndexOrThrow("download_url"));
			info.downloadStatus =
				cursor
					.getInt(cursor
							.getColumnIndexOrThrow("download_status"));
			info.progress =
				cursor
					.getFloat(cursor
							.getColumnIndexOrThrow("download_precent"));
			info.downloadedBytes =
				cursor
					.getLong(cursor
							.getColumnIndexOrThrow(
									"download_chapter_size"));
			info.title =
				cursor
					.getString(cursor
							.getColumnIndexOrThrow("title"));
			info.sortIndex =
				cursor
					.getInt(cursor
							.getColumnIndexOrThrow("episode_index"));
			// priority is reused to hold the file status from getFileStatus. A missing file, or
			// one whose path holds ".tmp", resets the chapter to status 0. An existing file marks
			// it done with status 2 and progress 100.
			info.priority =
				getFileStatus(info.savePath);
			if (info.priority == 2) 
			{
				info.progress = 0;
				info.downloadedBytes = 0;
				info.downloadStatus = 0;
			}
			else if (info.priority == 1)
			{
				info.downloadStatus = 0;
				info.downloadedBytes = 0;
				info.progress = 0;
			}
			else
			{
				info.downloadStatus = 2;
				info.downloadedBytes = info.lastUpdated;
				info.progress = 100;
			}	
			DownloadHelper.bookList.add(info);
			// This runs after the add, so replaceBookInfo finds this same instance. Each loaded
			// chapter is written back to the database.
			DownloadHelper.updateBookChapter(context, info);
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	/**
	 * Initialize audio book list.
	 */
	private static void initAudioBookList()
	{
		List<DownloadAudioBookInfo> audioBookInfoList = DownloadAudioBookManager.getInstance().getAllChapters();
		if (audioBookInfoList != null && audioBookInfoList.size() > 0)
		{
			for (DownloadAudioBookInfo info : audioBookInfoList)
			{
				int fileStatus = getFileStatus(info.filePath);
				info.fileStatus = fileStatus;
				
				ComicLog.logSilent(TAG, "initDownloadAudioBookChapterList: filePath = " + info.filePath);
				ComicLog.logSilent(TAG, "initDownloadAudioBookChapterList: fileStatus = " + fileStatus);
				
				if (fileStatus == 2)
				{
					info.downloadPercent = 0;
					info.downloadSize = 0;
					info.downloadStatus = 0;
				}
				else if (fileStatus == 1)
				{
					info.downloadStatus = 0;
					info.downloadSize = 0;
					info.downloadPercent = 0;
				}
				else
				{
					info.downloadStatus = 2;
					info.downloadSize = info.size;
					info.downloadPercent = 100;
				}
				
				// Every chapter is written back through saveAudioBook before the list is filled.
				saveAudioBook(info);
			}

			DownloadHelper.audioBookList.addAll(audioBookInfoList);
			ComicLog.logSilent(TAG, "initDownloadAudioBookChapterList: audioBookInfoList size = " + audioBookInfoList.size());
		}
	}
	
	/**
	 * Loads the pictures of an episode that have not been downloaded.
	 * 
	 * @param context
	 *            The context used to query items.
	 */
	public static synchronized ApiComicPicturesResult loadUnfinishedPictures(Context context,
			DownloadEpisodeInfo info) 
	{
		StringBuffer searchSql = new StringBuffer(3);
		searchSql.append("episode_id").append("=")
				.append(info.bookId);
		searchSql.append(" AND ");
		searchSql.append("download_status").append("<>")
				.append(2);
		
		Cursor cursor = context.getContentResolver().query(DownloadPictureProvider.contentUri, pictureDownloadColumns, searchSql.toString(),
				null, null);
		
		ApiComicPicturesResult results = null;
		
		if (cursor != null) 
		{
			cursor.moveToFirst();
			final int count = cursor.getCount();
			results = new ApiComicPicturesResult();
			
			// The query already excludes status 2, so every slot is filled, and orderIndex carries
			// the row's status. A null cursor returns null; no rows give an empty array.
			ApiPictureResult[] pictures = new ApiPictureResult[count];
			for (int i = 0; i < count; i++) 
			{
				final int status =
					cursor
						.getInt(cursor.
								getColumnIndexOrThrow("download_status"));
				
				if (status != 2) 
				{
					pictures[i] = new ApiPictureResult();
					pictures[i].imageUrl =
						cursor
							.getString(cursor
									.getColumnIndexOrThrow(
											"image_url"));
					pictures[i].orderIndex = status;
					pictures[i].size = 
						cursor.getInt(cursor.getColumnIndexOrThrow("download_picture_size"));
				}

				cursor.moveToNext();
			}
			cursor.close();
			results.pictures = pictures;
		}
		
		return results;
	}
	
	/**
	 * Gets the sorted episodes of a comic.
	 * 
	 * @param comicId
	 *            The comic id.
	 */
	public static ArrayList<DownloadEpisodeInfo> getEpisodeList(
			int comicId) 
	{
		final ArrayList<DownloadEpisodeInfo> results = 
			new ArrayList<DownloadEpisodeInfo>();
		
		for (int i = 0, size = DownloadHelper.episodeList.size(); i < size; i++) 
		{
			final DownloadEpisodeInfo info = DownloadHelper.episodeList.get(i);
			if (info == null) 
			{
				continue;
			}
			
			if (comicId == info.episodeId) 
			{
				results.add(info);
			}
		}
		
		return sortEpisodes(results);
	}

	/**
	 * Gets the sorted chapters of an audio book.
	 *
	 * @param audioBookId
	 *            The audio book id.
	 */
	public static ArrayList<DownloadAudioBookInfo> getAudioBookList(
			int audioBookId)
	{
		final ArrayList<DownloadAudioBookInfo> results =
			new ArrayList<DownloadAudioBookInfo>();

		for (int i = 0, size = DownloadHelper.audioBookList.size(); i < size; i++)
		{
			final DownloadAudioBookInfo info = DownloadHelper.audioBookList.get(i);
			if (info == null)
			{
				continue;
			}

			if (audioBookId == info.audioBookId)
			{
				results.add(info);
			}
		}

		return sortAudioBooks(results);
	}

	/**
	 * Gets the sorted chapters of a book.
	 *
	 * @param bookId
	 *            The book id.
	 */
	public static ArrayList<DownloadBookInfo> getBookList(int bookId)
	{
		final ArrayList<DownloadBookInfo> results =
			new ArrayList<DownloadBookInfo>();

		for (int i = 0, size = DownloadHelper.bookList.size(); i < size; i++)
		{
			final DownloadBookInfo info = DownloadHelper.bookList.get(i);
			if (info == null)
			{
				continue;
			}

			if (bookId == info.bookId)
			{
				results.add(info);
			}
		}

		return sortBooks(results);
	}

	public static DownloadEpisodeInfo findEpisodeInfo(int cartoonId,
			int bookId) 
	{
		for (int i = 0, size = DownloadHelper.episodeList.size(); i < size; i++) 
		{
			final DownloadEpisodeInfo info = 
				DownloadHelper.episodeList.get(i);
			if (info == null) 
			{
				continue;
			}
			
			if (cartoonId == info.episodeId && bookId == info.bookId) 
			{
				return info;
			}
		}
		
		return null;
	}

	public static int getEpisodeStatus(int cartoonId, int bookId)
	{
		for (int i = 0, size = DownloadHelper.episodeList.size(); i < size; i ++)
		{
			final DownloadEpisodeInfo info = DownloadHelper.episodeList.get(i);
			if (info == null)
			{
				continue;
			}

			if (cartoonId == info.episodeId && bookId == info.bookId)
			{
				return info.downloadStatus;
			}
		}

		// 4 is returned when nothing matches, and getDownloadSummary counts 4 as failed.
		return 4;
	}

	public static int getBookStatus(int bookId, int chapterId)
	{
		for (int i = 0; i < DownloadHelper.bookList.size(); i++)
		{
			final DownloadBookInfo info = DownloadHelper.bookList.get(i);
			if (info == null)
			{
				continue;
			}

			if (info.bookId == bookId && info.sourceId == chapterId)
			{
				return info.downloadStatus;
			}
		}

		return 4;
	}

	public static int getAudioStatus(int audioBookId, int chapterId)
	{
		for (int i = 0, size = DownloadHelper.audioBookList.size(); i < size; i++)
		{
			final DownloadAudioBookInfo info = DownloadHelper.audioBookList.get(i);
			if (info == null)
			{
				continue;
			}

			// chapterId is compared with the zero-based episodeIndex, not with episodeId as
			// findAudioBook does.
			if (audioBookId == info.audioBookId && chapterId == info.episodeIndex)
			{
				return info.downloadStatus;
			}
		}

		return 4;
	}

	public static DownloadBookInfo findBookInfo(int bookId, int chapterId)
	{
		for (int i = 0, size = DownloadHelper.bookList.size(); i < size; i++)
		{
			final DownloadBookInfo info = DownloadHelper.bookList.get(i);
			if (info == null)
			{
				continue;
			}

			if (bookId == info.bookId && chapterId == info.sourceId)
			{
				return info;
			}
		}

		return null;
	}
	
	public static DownloadDetailInfo findDetailInfo(int cartoonId) 
	{
		for (int i = 0, size = DownloadHelper.detailList.size(); i < size; i++) 
		{
			if (cartoonId == DownloadHelper.detailList.get(i).comicId) 
			{
				return DownloadHelper.detailList.get(i);
			}
		}
		
		return null;
	}
	
	public static DownloadAudioBookInfo findAudioBook(int audioBookId, int chapterId)
	{
		for (int i = 0, size = DownloadHelper.audioBookList.size(); i < size; i++)
		{
			final DownloadAudioBookInfo info = DownloadHelper.audioBookList.get(i);
			if (info == null)
			{
				continue;
			}

			if (audioBookId == info.audioBookId && chapterId == info.episodeId)
			{
				return info;
			}
		}

		return null;
	}

	public static DownloadAudioBookInfo findAudioBookByIndex(int audioBookId, int chapterIndex)
	{
		for (int i = 0, size = DownloadHelper.audioBookList.size(); i < size; i++)
		{
			final DownloadAudioBookInfo info = DownloadHelper.audioBookList.get(i);
			if (info == null)
			{
				continue;
			}

			// chapterIndex is one-based while episodeIndex is stored zero-based: chapterIndex 1
			// matches episodeIndex 0.
			if (audioBookId == info.audioBookId && chapterIndex == info.episodeIndex+1)
			{
				return info;
			}
		}

		return null;
	}
	
	public static ArrayList<DownloadDetailInfo> getDetailsByType(int type) 
	{
		final ArrayList<DownloadDetailInfo> details = 
			new ArrayList<DownloadDetailInfo>();
		
		for (int i = 0, size = DownloadHelper.detailList.size(); i < size; ++i) 
		{
			if (type == DownloadHelper.detailList.get(i).type) 
			{
				details.add(DownloadHelper.detailList.get(i));
			}
		}
		
		return details;
	}
	
	/**
	 * Loads episode progress information of a comic.
	 * 
	 * @param cartoonId The cartoon id.
	 * @return Pairs of download status and total size.
	 */
	public static ArrayList<long[]> getEpisodeProgress(int cartoonId) 
	{
		ArrayList<long[]> progresses = null;
		
		synchronized (episodeLock) 
		{
			progresses = new ArrayList<long[]>();
			
			for (int i = 0, size = DownloadHelper.episodeList.size(); i < size; i++) 
			{
				final DownloadEpisodeInfo info = DownloadHelper.episodeList.get(i);
				if (info == null) 
				{
					continue;
				}
				
				if (cartoonId == info.episodeId) 
				{
					// Each pair is [downloadStatus, size].
					progresses.add(new long[] {info.downloadStatus, info.lastUpdated});
				}
			}
		}
		
		return progresses;
	}
	
	/**
	 * Loads chapter progress information of a book.
	 * 
	 * @param cartoonId The book id.
	 * @return Pairs of download status and total size.
	 */
	public static ArrayList<long[]> getBookProgress(int cartoonId) 
	{
		ArrayList<long[]> progresses = null;
		
		synchronized (bookLock) 
		{
			progresses = new ArrayList<long[]>();
			
			for (int i = 0, size = DownloadHelper.bookList.size(); i < size; i++) 
			{
				final DownloadBookInfo info = DownloadHelper.bookList.get(i);
				if (info == null) 
				{
					continue;
				}
				
				if (cartoonId == info.bookId) 
				{
					progresses.add(new long[] {
							info.downloadStatus, info.lastUpdated});
				}
			}
		}
		
		return progresses;
	}
	
	/**
	 * Loads chapter progress information of an audio book.
	 *
	 * @param audioBookId The audio book id.
	 * @return Pairs of download status and total size.
	 */
	public static ArrayList<long[]> getAudioProgress(int audioBookId)
	{
		ArrayList<long[]> progresses = null;

		// bookLock also covers audioBookList here.
		synchronized (bookLock)
		{
			progresses = new ArrayList<long[]>();

			for (int i = 0, size = DownloadHelper.audioBookList.size(); i < size; i++)
			{
				final DownloadAudioBookInfo info = DownloadHelper.audioBookList.get(i);
				if (info == null)
				{
					continue;
				}

				if (audioBookId == info.audioBookId)
				{
					progresses.add(new long[]
					{
						info.downloadStatus, info.size
					});
				}
			}
		}

		return progresses;
	}

	/**
	 * Builds the download summary text of a detail.
	 *
	 * @param type 0 for comics, 1 for books, 3 for audio books.
	 * @param comicId The detail id.
	 * @return The summary, or an empty string.
	 */
	public static String getDownloadSummary(Context context, int type, int comicId)
	{
		ArrayList<long[]> progresses;
		if (type == 0)
		{
			progresses = getEpisodeProgress(comicId);
		}
		else if (type == 1)
		{
			progresses = getBookProgress(comicId);
		}
		else if (type == 3)
		{
			progresses = getAudioProgress(comicId);
		}
		else
		{
			progresses = new ArrayList<long[]>();
		}

		long completedSize = 0L;
		int completedCount = 0;
		boolean downloading = false;
		boolean paused = false;
		boolean failed = false;
		// Status 0 counts as paused, 2 as complete, 3 or 4 as failed, and anything else (1, 5, 6,
		// ...) as downloading. The text chosen is all complete first, then downloading, then
		// paused, then failed.
		for (long[] progress : progresses)
		{
			final int status = (int) progress[0];
			if (status == 0)
			{
				paused = true;
			}
			else if (status == 2)
			{
				// For books, progress[1] is lastUpdated, which is twice the chapter size, so book
				// totals add that value.
				completedSize += progress[1];
				completedCount++;
			}
			else if (status == 3 || status == 4)
			{
				failed = true;
			}
			else
			{
				downloading = true;
			}
		}

		// An empty progress list, from an unknown type or a detail with no items, matches here and
		// yields the completed text with count 0. Example: statuses [2, 2, 1] give "2/3" with the
		// in-progress text.
		if (completedCount == progresses.size())
		{
			return String.format(context.getResources().getString(R.string.has_download_episodes),
					Integer.valueOf(completedCount), StorageInfo.formatSize(completedSize, 2));
		}
		if (downloading)
		{
			return String.format(context.getResources().getString(R.string.download_in_progress),
					completedCount + "/" + progresses.size());
		}
		if (paused)
		{
			return String.format(context.getResources().getString(R.string.download_in_pause),
					completedCount + "/" + progresses.size());
		}
		if (failed)
		{
			return String.format(context.getResources().getString(R.string.download_fail),
					completedCount + "/" + progresses.size());
		}
		return "";
	}
	
	/**
	 * Starts up to 100 waiting tasks of the given source type.
	 */
	public synchronized static void startWaitingTasks(Context context,
			int sourceType) 
	{
		switch (sourceType)
		{
		case 3:
			// counter is declared in the switch block, so it is also in scope in case 1, which
			// must assign it before use. Only types 3 (bookList) and 1 (episodeList) are handled;
			// any other type does nothing.
			int counter = 0;
			for (int i = 0; i < DownloadHelper.bookList.size(); ++i) 
			{
				final DownloadBookInfo info = DownloadHelper.bookList.get(i);
				if (5 == info.downloadStatus) 
				{
					++counter;
					DownloadHelper.sendBookAction(context, 7, info);
				
					// Starts waiting tasks in limits.
					if (counter == 100)
					{
						return;
					}
				}
			}

			break;
			
		case 1:
			counter = 0;
			for (int i = 0; i < DownloadHelper.episodeList.size(); ++i) 
			{
				final DownloadEpisodeInfo info = DownloadHelper.episodeList.get(i);
				if (5 == info.downloadStatus) 
				{
					++counter;
					DownloadHelper.sendEpisodeAction(context, 7, info);
					
					// Starts waiting tasks in limits.
					if (counter == 100)
					{
						return;
					}
				}
			}
			break;
		}
	}

	/**
	 * Sends the given audio book chapters with command 12.
	 */
	public static void startAudioBookTasks(Context context,
			ArrayList<DownloadAudioBookInfo> datas)
	{
		sendAudioBookListAction(context, 12, datas);
	}

	/**
	 * Sends the given book chapters with command 12.
	 */
	public static void startBookTasks(Context context,
			ArrayList<DownloadBookInfo> datas)
	{
		sendBookListAction(context, 12, datas);
	}

	/**
	 * Sends the given episodes with command 12.
	 */
	public static void startEpisodeTasks(Context context,
			ArrayList<DownloadEpisodeInfo> datas)
	{
		sendEpisodeListAction(context, 12, datas);
	}

	/**
	 * Sends the given audio book chapters with command 13.
	 */
	public static void stopAudioBookTasks(Context context,
			ArrayList<DownloadAudioBookInfo> datas)
	{
		sendAudioBookListAction(context, 13, datas);
	}

	/**
	 * Sends the given book chapters with command 13.
	 */
	public static void stopBookTasks(Context context,
			ArrayList<DownloadBookInfo> datas)
	{
		sendBookListAction(context, 13, datas);
	}

	/**
	 * Sends the given episodes with command 13.
	 */
	public static void stopEpisodeTasks(Context context,
			ArrayList<DownloadEpisodeInfo> datas)
	{
		sendEpisodeListAction(context, 13, datas);
	}

	/**
	 * Resets all running tasks to status 0 and sends command 9 to every
	 * download service.
	 */
	public static void resumeAllDownloads(Context context) 
	{
		// The null checks cover a call made before init's task has run. Items at status 1 are
		// saved as 0 before the type 9 command is sent.
		if (DownloadHelper.episodeList != null) 
		{
			for (int i = DownloadHelper.episodeList.size() - 1; i >= 0; --i) 
			{
				final DownloadEpisodeInfo info = DownloadHelper.episodeList
						.get(i);
				if (info.downloadStatus == 1) 
				{
					info.downloadStatus = 0;
					DownloadHelper.saveEpisode(context, info);
				}
			}
			stopAllEpisodes(context);
		}
		if (DownloadHelper.bookList != null) 
		{
			for (int i = DownloadHelper.bookList.size() - 1; i >= 0; --i) 
			{
				final DownloadBookInfo info = DownloadHelper.bookList.get(i);
				if (info.downloadStatus == 1) 
				{
					info.downloadStatus = 0;
					DownloadHelper.updateBookChapter(context, info);
				}
			}
			stopAllBooks(context);
		}

		if (DownloadHelper.audioBookList != null)
		{
			for (int i = DownloadHelper.audioBookList.size() - 1; i >= 0; --i)
			{
				final DownloadAudioBookInfo info = DownloadHelper.audioBookList.get(i);
				if (info.downloadStatus == 1)
				{
					info.downloadStatus = 0;
					DownloadHelper.saveAudioBook(info);
				}
			}
			stopAllAudioBooks(context);
		}
	}

	/**
	 * Resumes all unfinished audio book tasks.
	 */
	private static void resumeAudioBooks(Context context)
	{
		for (DownloadAudioBookInfo task : DownloadHelper.audioBookList)
		{
			switch (task.downloadStatus)
			{
				// Every status other than 2 gets command 6, including status 0, 3 and 4.
				case 2:
					continue;
				default:
				{
					sendAudioBookAction(context, 6, task);
					break;
				}
			}
		}
	}
	
	/**
	 * Resumes all unfinished book tasks.
	 */
	private static void resumeBooks(Context context) 
	{
		for (DownloadBookInfo task : DownloadHelper.bookList) 
		{
			switch (task.downloadStatus) 
			{
				case 2: 
				{
					continue;
				}
				default: 
				{
					sendBookAction(context, 6, task);
					break;
				}
			}
		}
	}
	
	/**
	 * Resumes all unfinished episode tasks.
	 */
	private static void resumeEpisodes(Context context)
	{
		for (DownloadEpisodeInfo task : DownloadHelper.episodeList) 
		{
			switch (task.downloadStatus) 
			{
				case 2: 
				{
					continue;
				}
				default: 
				{
					sendEpisodeAction(context, 6, task);
					break;
				}
			}
		}
	}
	
	/**
	 * Sends command 9 to the episode download service.
	 */
	public static void stopAllEpisodes(Context context) 
	{
		final Intent intent = new Intent(
				"com.book.fiction.download.services.IDownloadService");
		intent.putExtra("type", 9);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		ForegroundServiceHelper.startForegroundService(context, intent);
	}
	
	/**
	 * Sends command 9 to the book download service.
	 */
	public static void stopAllBooks(Context context) 
	{
		final Intent intent = new Intent(
				"com.book.fiction.download.services.IDownloadBookService");
		intent.putExtra("type", 9);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		ForegroundServiceHelper.startForegroundService(context, intent);
	}

	/**
	 * Sends command 9 to the audio book download service.
	 */
	public static void stopAllAudioBooks(Context context)
	{
		final Intent intent = new Intent(
			"com.book.fiction.download.services.IDownloadAudioBookService");
		intent.putExtra("type", 9);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		ForegroundServiceHelper.startForegroundService(context, intent);
	}

	/**
	 * Sorts episodes with the comparator of {@link DownloadEpisodeInfo}.
	 * 
	 * @param originalList
	 *            The original episode info list.
	 * @return The sorted one.
	 */
	private static ArrayList<DownloadEpisodeInfo> sortEpisodes(
			ArrayList<DownloadEpisodeInfo> originalList) 
	{
		final DownloadEpisodeInfo helper = new DownloadEpisodeInfo();
		final int size = originalList.size();
		final DownloadEpisodeInfo[] downloadEpisodes =
			new DownloadEpisodeInfo[size];
		originalList.toArray(downloadEpisodes);
		// The comparator is a fresh instance of the item type, so the order follows its compare
		// method. The input list is left unchanged.
		Arrays.sort(downloadEpisodes, helper);
		
		ArrayList<DownloadEpisodeInfo> list =
			new ArrayList<DownloadEpisodeInfo>(size);
		for (int j = 0; j < size; j++) 
		{
			list.add(downloadEpisodes[j]);
		}
		
		return list;
	}
	
	/**
	 * Sorts audio book chapters with the comparator of
	 * {@link DownloadAudioBookInfo}.
	 *
	 * @param originalList
	 *            The original book info list.
	 * @return The sorted one.
	 */
	private static ArrayList<DownloadAudioBookInfo> sortAudioBooks(
			ArrayList<DownloadAudioBookInfo> originalList)
	{
		final DownloadAudioBookInfo helper = new DownloadAudioBookInfo();
		final int size = originalList.size();
		final DownloadAudioBookInfo[] downloadBooks =
			new DownloadAudioBookInfo[size];
		originalList.toArray(downloadBooks);
		Arrays.sort(downloadBooks, helper);

		ArrayList<DownloadAudioBookInfo> list =
			new ArrayList<DownloadAudioBookInfo>(size);
		for (int j = 0; j < size; j++)
		{
			list.add(downloadBooks[j]);
		}

		return list;
	}

	/**
	 * Sorts book chapters with the comparator of {@link DownloadBookInfo}.
	 *
	 * @param originalList
	 *            The original book info list.
	 * @return The sorted one.
	 */
	private static ArrayList<DownloadBookInfo> sortBooks(
			ArrayList<DownloadBookInfo> originalList)
	{
		final DownloadBookInfo helper = new DownloadBookInfo();
		final int size = originalList.size();
		final DownloadBookInfo[] downloadBooks =
			new DownloadBookInfo[size];
		originalList.toArray(downloadBooks);
		Arrays.sort(downloadBooks, helper);

		ArrayList<DownloadBookInfo> list =
			new ArrayList<DownloadBookInfo>(size);
		for (int j = 0; j < size; j++)
		{
			list.add(downloadBooks[j]);
		}

		return list;
	}
	
	/**
	 * Converts a downloaded episode to a comic episode.
	 * 
	 * @param episode
	 *            The episode info to transfer.
	 * @return The comic episode.
	 */
	private static ComicEpisode toComicEpisodeFromEpisode(
			DownloadEpisodeInfo episode) 
	{
		final ComicEpisode comicEpisode = new ComicEpisode();
		comicEpisode.id = episode.bookId;
		comicEpisode.title = episode.title;
		comicEpisode.downloadState = episode.downloadStatus;
		// Adds back the 1 subtracted in toEpisodes, turning sortIndex 0 into index 1.
		comicEpisode.episodeIndex = episode.sortIndex + 1;
		comicEpisode.index = episode.sortIndex + 1;
		
		return comicEpisode;
	}

	/**
	 * Converts a downloaded audio book chapter to a comic episode.
	 *
	 * @param audioBook
	 *            The audio book info to transfer.
	 * @return The comic episode.
	 */
	private static ComicEpisode toComicEpisodeFromAudio(
			DownloadAudioBookInfo audioBook)
	{
		final ComicEpisode comicEpisode = new ComicEpisode();
		comicEpisode.id = audioBook.episodeId;
		comicEpisode.title = audioBook.title;
		comicEpisode.downloadState = audioBook.downloadStatus;
		comicEpisode.episodeIndex = audioBook.episodeIndex + 1;
		comicEpisode.index = audioBook.episodeIndex + 1;

		return comicEpisode;
	}
	
	/**
	 * Converts a downloaded book chapter to a comic episode.
	 * 
	 * @param chapter
	 *            The chapter info to transfer.
	 * @return The comic episode.
	 */
	private static ComicEpisode toComicEpisodeFromBook(DownloadBookInfo chapter) 
	{
		final ComicEpisode comicEpisode = new ComicEpisode();
		comicEpisode.id = chapter.sourceId;
		comicEpisode.title = chapter.title;
		comicEpisode.downloadState = chapter.downloadStatus;
		comicEpisode.episodeIndex = chapter.sortIndex + 1;
		comicEpisode.index = chapter.sortIndex + 1;
		
		return comicEpisode;
	}
	
	/**
	 * Fills ComicDetailResult from DownloadDetailInfo.
	 * 
	 * @param comicDetail
	 *            The result to be filled.
	 * @param downloadDetail
	 *            The downloaded detail info.
	 * @return The filled result.
	 */
	private static ComicDetailResult fillComicDetail(ComicDetailResult comicDetail, 
			DownloadDetailInfo downloadDetail) 
	{
		// status and the episode array are not copied from the downloaded detail.
		comicDetail.detail.comicId = downloadDetail.comicId;
		comicDetail.detail.author = downloadDetail.author;
		comicDetail.detail.episodesCount = downloadDetail.episodeCount;
		comicDetail.detail.title = downloadDetail.title;
		comicDetail.detail.imgUrl = downloadDetail.imageUrl;
		comicDetail.detail.type = downloadDetail.type;
		comicDetail.timestamp = downloadDetail.timestamp;
		
		return comicDetail;
	}
	
	/**
	 * Creates a detail result from the downloaded detail.
	 * 
	 * @param cartoonId
	 * @return The detail result.
	 */
	public static ComicDetailResult buildDetailResult(int cartoonId) 
	{
		ComicDetailResult result = new ComicDetailResult();
		result.detail = new ComicDetail();
		for (int i = DownloadHelper.detailList.size() - 1; i >= 0; --i) 
		{
			final DownloadDetailInfo detailInfo = DownloadHelper.detailList
					.get(i);
			if (detailInfo.comicId == cartoonId) 
			{
				result = DownloadHelper.fillComicDetail(result, detailInfo);
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Creates a detail result with the downloaded episodes of a comic.
	 * 
	 * @param cartoonId
	 * @return The detail result.
	 */
	public static ComicDetailResult buildComicDetail(int cartoonId) 
	{
		ComicDetailResult result = new ComicDetailResult();
		result.detail = new ComicDetail();
		for (int i = DownloadHelper.detailList.size() - 1; i >= 0; --i) 
		{
			final DownloadDetailInfo detailInfo = DownloadHelper.detailList
					.get(i);
			if (detailInfo.comicId == cartoonId) 
			{
				result = DownloadHelper.fillComicDetail(result, detailInfo);
				break;
			}
		}
		
		// Gets the episodes for the detail.
		final ArrayList<ComicEpisode> children = new ArrayList<ComicEpisode>(10);
		// Sorts the whole episodeList and then keeps this comic's entries. When none match,
		// detail.episodes is left as constructed.
		final List<DownloadEpisodeInfo> downloadedIcons = DownloadHelper.sortEpisodes(episodeList);
		for (int j = 0, size = downloadedIcons.size(); j < size; ++j) 
		{
			final DownloadEpisodeInfo downloadIcon = downloadedIcons.get(j);
			if (downloadIcon == null) 
			{
				continue;
			}
			
			if (downloadIcon.episodeId == cartoonId) 
			{
				children.add(DownloadHelper.toComicEpisodeFromEpisode(downloadIcon));
			}
		}
		
		// Updates child info.
		if (!children.isEmpty()) 
		{
			result.detail.episodes = new ComicEpisode[children.size()];
			children.toArray(result.detail.episodes);
		}
		
		return result;
	}
	
	/**
	 * Creates a detail result with the downloaded chapters of a book.
	 * 
	 * @param cartoonId
	 * @return The detail result.
	 */
	public static ComicDetailResult buildBookComicDetail(int cartoonId) 
	{
		ComicDetailResult result = new ComicDetailResult();
		result.detail = new ComicDetail();
		for (int i = DownloadHelper.detailList.size() - 1; i >= 0; --i) 
		{
			final DownloadDetailInfo detailInfo = DownloadHelper.detailList
					.get(i);
			
			if ((detailInfo != null)
				&& (detailInfo.comicId == cartoonId)) 
			{
				result = DownloadHelper.fillComicDetail(result, detailInfo);
				break;
			}
		}
		
		// Gets the episodes for the detail.
		final ArrayList<ComicEpisode> children = new ArrayList<ComicEpisode>();
		final List<DownloadBookInfo> downloadedIcons = DownloadHelper.sortBooks(bookList);
		for (int j = 0, size = downloadedIcons.size(); j < size; ++j) 
		{
			final DownloadBookInfo downloadIcon = downloadedIcons.get(j);
			if ((downloadIcon != null) 
					&& (downloadIcon.bookId == cartoonId)) 
			{
				children.add(DownloadHelper
						.toComicEpisodeFromBook(downloadIcon));
			}
		}
		
		if (!children.isEmpty()) {
			result.detail.episodes = new ComicEpisode[children.size()];
			children.toArray(result.detail.episodes);
		}
		
		return result;
	}

	/**
	 * Creates a detail result with the downloaded chapters of an audio book.
	 *
	 * @param audioBookId
	 * @return The detail result.
	 */
	public static ComicDetailResult buildAudioComicDetail(int audioBookId)
	{
		ComicDetailResult result = new ComicDetailResult();
		result.detail = new ComicDetail();
		// Stays -1 when no matching detail is found.
		result.detail.comicId = -1;
		for (int i = DownloadHelper.detailList.size() - 1; i >= 0; --i)
		{
			final DownloadDetailInfo detailInfo = DownloadHelper.detailList
					.get(i);

			if ((detailInfo != null)
				&& (detailInfo.comicId == audioBookId))
			{
				result = DownloadHelper.fillComicDetail(result, detailInfo);
				break;
			}
		}

		// Gets the episodes for the detail.
		final ArrayList<ComicEpisode> children = new ArrayList<ComicEpisode>();
		final List<DownloadAudioBookInfo> downloadedIcons = DownloadHelper.sortAudioBooks(audioBookList);
		for (int j = 0, size = downloadedIcons.size(); j < size; ++j)
		{
			final DownloadAudioBookInfo downloadIcon = downloadedIcons.get(j);
			if ((downloadIcon != null)
					&& (downloadIcon.audioBookId == audioBookId))
			{
				children.add(DownloadHelper
						.toComicEpisodeFromAudio(downloadIcon));
			}
		}

		if (!children.isEmpty()) {
			result.detail.episodes = new ComicEpisode[children.size()];
			children.toArray(result.detail.episodes);
		}

		return result;
	}

	public static int getDetailEpisodeState(ComicDetail comicDetail,
			int bookId) 
	{
		if ((comicDetail != null) 
			&& (comicDetail.episodes != null)) 
		{
			final ComicEpisode[] episodes = comicDetail.episodes;
			for (int i = 0; i < episodes.length; ++i) 
			{
				if ((episodes[i] != null) 
					&& (bookId == episodes[i].id)) 
				{
					return episodes[i].downloadState;
				}
			}
		}
		
		// 4 means not found here, including a null detail or a null episode array.
		return 4;
	}
	
	public static int getDetailEpisodeStatus(ComicDetail comicDetail,
			int sourceId) 
	{
		if ((comicDetail != null) 
			&& (comicDetail.episodes != null)) 
		{
			final ComicEpisode[] episodes = comicDetail.episodes;
			for (int i = 0; i < episodes.length; ++i) 
			{
				if ((episodes[i] != null) 
					&& (sourceId == episodes[i].id)) 
				{
					return episodes[i].downloadState;
				}
			}
		}
		
		return 4;
	}

	/**
	 * Loads list of pictures from one episode and converts them to ApiResult.
	 */
	public static synchronized ApiComicPicturesResult loadPictures(
			Context context, int episodeId) 
	{
		final StringBuffer searchSql = new StringBuffer(3);
		searchSql.append("episode_id").append("=")
				.append(episodeId);
		
		Cursor cursor = context.getContentResolver().query(DownloadPictureProvider.contentUri, null, searchSql.toString(), 
				null, null);
		
		List<DataHolder> pictures = null;
		if (cursor != null) 
		{
			cursor.moveToFirst();
			
			final int size = cursor.getCount();
			pictures = new ArrayList<DataHolder>(size);
			
			for (int i = 0; i < size; i++) 
			{
				final DataHolder data = new DataHolder();
				
				cursor.getInt(cursor.getColumnIndexOrThrow(
						"episode_id"));
				// Field mapping: first is size, second width, third height, fourth status, and
				// label the file path. toPictureResult maps them back, putting the file path into
				// imageUrl and the status into orderIndex.
				data.fourth = cursor
						.getInt(cursor
								.getColumnIndexOrThrow(
										"download_status"));
				data.label = cursor
						.getString(cursor
								.getColumnIndexOrThrow(
										"download_file_path"));
				data.third = cursor
						.getInt(cursor
								.getColumnIndexOrThrow(
										"download_picture_height"));
				data.second = cursor
						.getInt(cursor
								.getColumnIndexOrThrow(
										"download_picture_width"));
				data.first = cursor
						.getInt(cursor
								.getColumnIndexOrThrow(
										"download_picture_size"));
				
				pictures.add(data);
				cursor.moveToNext();
			}
			cursor.close();
		}
		else
		{
			return null;
		}
		
		return toPictureResult(pictures);
	}

	/**
	 * Sets the download status of all unfinished pictures of an episode.
	 */
	public static synchronized void updatePictureStatus(Context context,
			int status, int episodeId) 
	{
		synchronized (episodeLock) 
		{
			final StringBuffer searchSql = new StringBuffer();
			searchSql.append("episode_id").append("=")
					.append(episodeId);
			// Pictures already at status 2 keep it.
			searchSql.append(" AND ").append("download_status")
					.append("<>").append(2);
			
			final ContentResolver resolver = context.getContentResolver();
			
			final ContentValues values = new ContentValues(1);
			values.put("download_status", status);
			resolver.update(DownloadPictureProvider.contentUri, values, searchSql.toString(), 
					null);
		}
	}

	/**
	 * Converts a list of pictures to response.
	 * 
	 * @param pictures
	 *            The list of pictures to convert.
	 * @return The PictureResult.
	 */
	private static ApiComicPicturesResult toPictureResult(List<DataHolder> pictures) 
	{
		ApiComicPicturesResult result = new ApiComicPicturesResult();
		result.pictures = new ApiPictureResult[pictures.size()];
		
		for (int i = 0, size = pictures.size(); i < size; i++) 
		{
			result.pictures[i] = new ApiPictureResult();
			
			final DataHolder data = pictures.get(i);
			
			result.pictures[i].height = data.third;
			result.pictures[i].width = data.second;
			result.pictures[i].imageUrl = data.label;
			result.pictures[i].orderIndex = data.fourth;
			result.pictures[i].size = data.first;
		}
		
		return result;
	}

	/**
	 * Checks the picture directory of an episode.
	 *
	 * @return 0 if complete, 1 if partly downloaded, otherwise 2.
	 */
	private static int getPictureDirStatus(String chapterPath, int pageCount) 
	{
		final File directory = new File(chapterPath);
		// Returns 2 for a missing path, a non-directory, an unreadable or empty directory, or more
		// files than pageCount. With pageCount 20: 15 files give 1, 20 files give 0, 20 files with
		// one ".tmp" give 1, and 25 files give 2.
		if (!directory.exists() || !directory.isDirectory()) 
		{
			return 2;
		}
		
		final File[] files = directory.listFiles();
		if (files == null) 
		{
			return 2;
		}
		
		final int count = files.length;
		if (count == 0)  
		{
			return 2;
		}
		
		if (count < pageCount) 
		{
			return 1;
		}
		
		if (count == pageCount)
		{
			for (File file : files) 
			{
				// The match is on the whole path, so ".tmp" in a directory name marks every file
				// as partial.
				if (file.getPath().contains(".tmp"))
				{
					return 1;
				}
			}
			return 0;
		}
		
		return 2;
	}

	/**
	 * Calculates the size of a folder.
	 * 
	 * @param file
	 *            The file to trace.
	 * @return The size of this folder.
	 */
	public static long getFolderSize(File file) 
	{
		long size = 0;
		if (file.exists()) 
		{
			// Still has files.
			if (file.isDirectory()) 
			{
				// Each child is added recursively, and then the entry's own length().
				for (File temp : file.listFiles()) 
				{
					size += getFolderSize(temp);
				}
			}
			size += file.length();
		}
		
		return size;
	}
	
	public static long getPathSize(String folderUrl)
	{
		return DownloadHelper.getFolderSize(new File(folderUrl));
	}

	public static synchronized long getCompletedPictureSize(Context context,
            DownloadEpisodeInfo info)
	{
		StringBuffer searchSql = new StringBuffer(2);
		searchSql.append("episode_id").append("=")
				.append(info.bookId);
		// Sums download_picture_size of this episode's pictures at status 2; a null cursor gives
		// 0.
		searchSql.append(" AND ")
				.append("download_status")
				.append("=")
				.append(2);

		long totalSize = 0;

		Cursor cursor = context.getContentResolver().query(DownloadPictureProvider.contentUri, pictureSizeColumns,
				searchSql.toString(), null, null);
		if (cursor != null)
		{
			cursor.moveToFirst();

			int size = cursor.getCount();

			for (int i = 0; i < size; i++)
			{
				totalSize += cursor
						.getLong(cursor
								.getColumnIndexOrThrow(
										"download_picture_size"));
				cursor.moveToNext();
			}

			cursor.close();
		}

		return totalSize;
	}

	/**
	 * Checks a downloaded file.
	 *
	 * @return 0 if complete, 1 if still a temporary file, otherwise 2.
	 */
	private static int getFileStatus(String filePath)
	{
		// A null or empty path, a missing file or a directory all give 2. ".tmp" anywhere in the
		// path gives 1; buildChapterPath never adds it and buildTempChapterPath always does.
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.exists() && !file.isDirectory()) {
				if (filePath.contains(".tmp"))
				{
					return 1;
				}

				return 0;
			}
		}

		return 2;
	}

	private static synchronized void sendDeleteDetailBroadcast(Context context, DownloadDetailInfo detailInfo)
	{
		Intent intent = new Intent("download_delete_detail_broadcast");
		intent.putExtra("download_detail_info", detailInfo);
		context.sendBroadcast(intent);
	}

	/**
	 * Saves audio book info, merged into the stored one if it exists.
	 *
	 * @param audioBookInfo
	 */
	public synchronized static void saveAudioBook(DownloadAudioBookInfo audioBookInfo)
	{
		if (audioBookInfo == null)
		{
			return;
		}

		final DownloadAudioBookManager manager = DownloadAudioBookManager.getInstance();
		// The stored chapter is looked up by episodeId alone and overwritten from the given one.
		// That stored instance is what gets saved.
		DownloadAudioBookInfo existAudioBook = manager.getChapterByEpisode(audioBookInfo.episodeId);
		if (existAudioBook != null)
		{
			existAudioBook.copyFrom(audioBookInfo);
			audioBookInfo = existAudioBook;
		}

		manager.addChapter(audioBookInfo);
	}


	/**
	 * Updates audio book info with the loaded content.
	 *
	 * @param recapData
	 * @param audioBook
	 */
	public synchronized static void updateAudioBookContent(ApiSoundFictionContentGetContentResult recapData,
			DownloadAudioBookInfo audioBook)
	{
		if (recapData == null || audioBook == null)
		{
			return;
		}

		DownloadAudioBookInfo existAudioBook = DownloadAudioBookManager.getInstance().getChapterByEpisode(audioBook.episodeId);
		if (existAudioBook != null)
		{
			existAudioBook.copyFrom(audioBook);
			audioBook = existAudioBook;
		}

		// When a stored chapter exists, the url is set on it and not on the caller's object.
		audioBook.url = recapData.content;
		DownloadAudioBookManager.getInstance().addChapter(audioBook);
	}

	/**
	 * Replaces original episodeInfo in episodeList.
	 *
	 * @param info
	 *            The new value of episodeInfo.
	 */
	private static void replaceEpisodeInfo(DownloadEpisodeInfo info) 
	{
		synchronized (episodeLock) 
		{
			for (int i = 0; i < DownloadHelper.episodeList.size(); ++i)
			{
				DownloadEpisodeInfo item = DownloadHelper.episodeList.get(i);
				if ((item.episodeId == info.episodeId) 
						&& (item.bookId == info.bookId))
				{
					DownloadHelper.episodeList.set(i, info);
					break;
				}
			}
		}
	}
	
	/**
	 * Replaces original bookInfo in bookList.
	 *
	 * @param info
	 *            The new value of bookInfo. The original one has
	 *            the same book id and chapter id.
	 */
	private static void replaceBookInfo(DownloadBookInfo info) 
	{
		// This method has no lock of its own; its only caller, updateBookChapter, holds bookLock.
		for (int i = 0; i < DownloadHelper.bookList.size(); ++i)
		{
			DownloadBookInfo item = DownloadHelper.bookList.get(i);
			if ((item.bookId == info.bookId) 
					&& (item.sourceId == info.sourceId))
			{
				DownloadHelper.bookList.set(i, info);
				break;
			}
		}
	}

	/**
	 * Marks book episode status to be -1, which means this download episode has been deleted.
	 */
	public static void markBookEpisodeDeleted(Context context, DownloadBookInfo bookEpisodeInfo)
	{
		ComicDetailResult detailResult = HttpApi.loadComicDetail(bookEpisodeInfo.bookId);
		if (detailResult != null && detailResult.detail != null
				&& detailResult.detail.episodes != null)
		{
			final ComicEpisode[] episodes = detailResult.detail.episodes;
			for (int i = episodes.length - 1; i >= 0; --i) 
			{
				if (episodes[i] !=  null && (bookEpisodeInfo.sourceId == episodes[i].id))
				{
					episodes[i].downloadState = -1;
					break;
				}
			}

		}
	}
	/**
	 * Marks episode status to be -1, which means this download episode has been deleted.
	 */
	public static void markEpisodeDeleted(Context context, DownloadEpisodeInfo bookEpisodeInfo)
	{
		ComicDetailResult detailResult = HttpApi.loadComicDetail(bookEpisodeInfo.episodeId);
		if (detailResult != null && detailResult.detail != null
				&& detailResult.detail.episodes != null)
		{
			final ComicEpisode[] episodes = detailResult.detail.episodes;
			for (int i = episodes.length - 1; i >= 0; --i)
			{
				if (episodes[i] !=  null && (bookEpisodeInfo.bookId == episodes[i].id))
				{
					episodes[i].downloadState = -1;
					break;
				}
			}

		}
	}

	/**
	 * Marks audio book episode status to be -1, which means this download episode has been deleted.
	 */
	public static void markAudioEpisodeDeleted(Context context, DownloadAudioBookInfo audioBookEpisodeInfo)
	{
		ComicDetailResult detailResult = HttpApi.loadComicDetail(audioBookEpisodeInfo.audioBookId);
		if (detailResult != null && detailResult.detail != null
				&& detailResult.detail.episodes != null)
		{
			final ComicEpisode[] episodes = detailResult.detail.episodes;
			for (int i = episodes.length - 1; i >= 0; --i)
			{
				if (episodes[i] !=  null && (audioBookEpisodeInfo.episodeId == episodes[i].id))
				{
					episodes[i].downloadState = -1;
					break;
				}
			}
		}
	}

	public static class DeleteFilesTask extends BackgroundTask 
	{
		
		private String url;
		private String[] urls;
		
		/**
		 * A single String argument resolves to this constructor rather than the varargs one. So
		 * deleteFile fills url and deleteFilePaths fills urls.
		 */
		public DeleteFilesTask(Context context, String url) 
		{
			super(context);
			this.url = url;
		}

		@Override
		protected void doInBackground() 
		{
			if (!TextUtils.isEmpty(url))
			{
				DownloadHelper.deleteRecursively(new File(url));
			}
			
			if (urls != null && urls.length > 0) 
			{
				for (String url : urls) 
				{
					DownloadHelper.deleteRecursively(new File(url));
				}
			}
		}

		public DeleteFilesTask(Context context, String... urls) 
		{
			super(context);
			this.urls = urls;
		}
		
	}
	
	/**
	 * Deletes one file or folder.
	 * 
	 * @param file
	 *            The file to delete.
	 */
	private static void deleteRecursively(File file) 
	{
		if (!file.exists()) 
		{
			return;
		}
		
		// Children are deleted first because File.delete() fails on a non-empty directory. A
		// failed delete is not reported.
		if (file.isDirectory()) 
		{
			for (File temp : file.listFiles()) 
			{
				deleteRecursively(temp);
			}
		}
		
		file.delete();
	}

	public static void deleteAllEpisodes(Context context,
			ArrayList<DownloadDetailInfo> deleteAllList) 
	{
		final Intent intent = new Intent("com.book.fiction.download.services.IDownloadService");
		intent.putExtra("type", 5);

		final Bundle bundle = new Bundle(1);
		bundle.putSerializable("delete_all_download_list", deleteAllList);
		intent.putExtras(bundle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		context.startService(intent);
	}

	/**
	 * Deletes the given files in the background.
	 */
	public static void deleteFilePaths(final Context context, 
			final String... paths)
	{
		TaskRunner.execute("download_delete", 
				new DownloadHelper.DeleteFilesTask(context, paths));
	}
	
	/**
	 * Deletes the given file in the background.
	 */
	public static void deleteFile(final Context context, 
			final String path) 
	{
		TaskRunner.execute("download_delete", 
				new DownloadHelper.DeleteFilesTask(context, path));
	}
	
	/**
	 * Sends the details to delete to the book download service.
	 * 
	 * @param deleteAllList
	 *            The details to delete.
	 */
	public static void deleteAllBooks(Context context,
			ArrayList<DownloadDetailInfo> deleteAllList) 
	{
		Intent intent = new Intent("com.book.fiction.download.services.IDownloadBookService");
		intent.putExtra("type", 5);
		
		Bundle bundle = new Bundle(1);
		bundle.putSerializable("delete_all_download_list", 
				deleteAllList);
		intent.putExtras(bundle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		context.startService(intent);
	}

	/**
	 * Sends the details to delete to the audio book download service.
	 *
	 * @param deleteAllList
	 *            The details to delete.
	 */
	public static void deleteAllAudioBooks(Context context,
			ArrayList<DownloadDetailInfo> deleteAllList)
	{
		Intent intent = new Intent("com.book.fiction.download.services.IDownloadAudioBookService");
		intent.putExtra("type", 5);

		Bundle bundle = new Bundle(1);
		bundle.putSerializable("delete_all_download_list",
				deleteAllList);
		intent.putExtras(bundle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		context.startService(intent);
	}

	public static void retryEpisode(Context context, DownloadEpisodeInfo info) 
	{
		final Intent intent = new Intent(
			"com.book.fiction.download.services.IDownloadService");
		intent.putExtra("type", 4);
		intent.putExtra("detail_episode_info", info);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		ForegroundServiceHelper.startForegroundService(context, intent);
	}

	public static void retryBook(Context context, DownloadBookInfo info) 
	{
		final Intent intent = new Intent(
			"com.book.fiction.download.services.IDownloadBookService");
		intent.putExtra("type", 4);
		intent.putExtra("detail_chapter_info", info);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		ForegroundServiceHelper.startForegroundService(context, intent);
	}

	public static void retryAudioBook(Context context, DownloadAudioBookInfo info)
	{
		final Intent intent = new Intent(
			"com.book.fiction.download.services.IDownloadAudioBookService");
		intent.putExtra("type", 4);
		intent.putExtra("detail_chapter_info", info);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		ForegroundServiceHelper.startForegroundService(context, intent);
	}

	/** Whether to notify download error according Prefs and NetworkErrorException. */
	public static void notifyNetworkError(Context context, Throwable error) {
		// Broadcasts only for a NetworkErrorException, in the same network state where canDownload
		// returns false, and only with the notify preference on.
		if (error != null && error instanceof NetworkErrorException
				&& SdkConfig.networkConnected && !SdkConfig.mobileConnected
				&& PrefsHelper.isDownloadNotify(context) && !PrefsHelper.canDownloadBy3g(context)) {
			context.sendBroadcast(new Intent("intent_action_download_error"));
		}
	}

	/**
	 * Inserts one DownloadEpisodeInfo.
	 * 
	 * @param context
	 *            The context for operations.
	 * @param info
	 *            The info to insert.
	 */
	private static void insertEpisode(Context context,
			DownloadEpisodeInfo info) 
	{
		ContentValues values = new ContentValues();
		values.put("cartoon_id", info.episodeId);
		values.put("download_status", info.downloadStatus);
		values.put("download_progress", info.fileSize);
		values.put("episode_id", info.bookId);
		values.put("episode_index", info.sortIndex);
		values.put("episode_pictures_count",
				info.retryCount);
		values.put("title", info.title);
		values.put("image_url", info.savePath);
		values.put("download_file_path",
				info.checksum);
		values.put("download_percent_progress",
				info.fileSize);
		
		context.getContentResolver().insert(DownloadEpisodeProvider.contentUri, values);
	}
	
	/**
	 * Gets or creates a DownloadDetailInfo.
	 * 
	 * @param detail
	 *            The detail info for generating the DownloadDetailInfo.
	 * @return The DownloadDetailInfo created or got.
	 */
	private static DownloadDetailInfo getOrCreateDetail(ComicDetail detail) 
	{
		// If exists, do not change the values.
		DownloadDetailInfo detailInfo = 
			DownloadHelper.findDetailById(detail.comicId);
		if (detailInfo == null) 
		{
			detailInfo = new DownloadDetailInfo();
			detailInfo.comicId = detail.comicId;
			detailInfo.title = detail.title;
			detailInfo.type = detail.type;
			detailInfo.author = detail.author;
			detailInfo.status = detail.status;
			detailInfo.episodeCount = detail.episodesCount;
			detailInfo.imageUrl = detail.imgUrl;
			// This is milliseconds since the epoch; loadDetailList orders by it, newest first.
			detailInfo.timestamp = System.currentTimeMillis();
			detailInfo.episodePath =
				DownloadHelper.getDetailDirPath(detail.comicId);
			
			// New details go to the front, so detailList stays newest first, as loadDetailList
			// reads it. insertDetail writes the row itself.
			DownloadHelper.detailList.add(0, detailInfo);
		}
		return detailInfo;
	}

	public static void addEpisodes(final Context context,
			ArrayList<DownloadEpisodeInfo> icons) 
	{
		Intent intent = new Intent("com.book.fiction.download.services.IDownloadService");
		intent.putExtra("type", 14);
		// The list uses the same key as single-item commands; type 14 is what marks it as an
		// ArrayList.
		intent.putParcelableArrayListExtra(
				"detail_episode_info", icons);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		ForegroundServiceHelper.startForegroundService(context, intent);
	}

	public static void sendAudioBookListAction(Context context, int type, ArrayList<DownloadAudioBookInfo> infos)
	{
		final Intent intent = new Intent("com.book.fiction.download.services.IDownloadAudioBookService");
		final Bundle bundle = new Bundle(2);
		bundle.putInt("type", type);
		// Audio lists go in as a Parcelable list, while book and episode lists go in as
		// Serializable. The service must read each with the matching getter. deleteAllAudioBooks
		// differs from deleteAllBooks and deleteAllEpisodes in the same way.
		bundle.putParcelableArrayList("detail_chapter_info_list", infos);
		intent.putExtras(bundle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		ForegroundServiceHelper.startForegroundService(context, intent);
	}

	public static void sendBookListAction(Context context, int type, ArrayList<DownloadBookInfo> infos)
	{
		final Intent intent = new Intent("com.book.fiction.download.services.IDownloadBookService");
		final Bundle bundle = new Bundle(2);
		bundle.putInt("type", type);
		bundle.putSerializable("detail_chapter_info_list", infos);
		intent.putExtras(bundle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		ForegroundServiceHelper.startForegroundService(context, intent);
	}

	public static void sendEpisodeListAction(Context context, int type, ArrayList<DownloadEpisodeInfo> infos)
	{
		final Intent intent = new Intent("com.book.fiction.download.services.IDownloadService");
		final Bundle bundle = new Bundle(2);
		bundle.putInt("type", type);
		bundle.putSerializable("detail_episode_info_list", infos);
		intent.putExtras(bundle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		ForegroundServiceHelper.startForegroundService(context, intent);
	}

	public static void addBooks(final Context context,
			ArrayList<DownloadBookInfo> icons) 
	{
		Intent intent = new Intent("com.book.fiction.download.services.IDownloadBookService");
		intent.putExtra("type", 14);
		intent.putParcelableArrayListExtra(
				"detail_chapter_info", icons);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		ForegroundServiceHelper.startForegroundService(context, intent);
	}

	public static void addAudioBooks(final Context context,
			ArrayList<DownloadAudioBookInfo> icons)
	{
		Intent intent = new Intent("com.book.fiction.download.services.IDownloadAudioBookService");
		intent.putExtra("type", 14);
		intent.putParcelableArrayListExtra(
			"detail_chapter_info", icons);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setPackage(context.getPackageName());
		}
		ForegroundServiceHelper.startForegroundService(context, intent);
	}

}
