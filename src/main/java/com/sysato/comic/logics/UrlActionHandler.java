/*
 * Routes URIs to screens. http and https links open in the in-app WebViewActivity. For the
 * "truecolor.manga" scheme, host "webview" hands the rest of the URI to an external ACTION_VIEW,
 * and other hosts map to activities. Content and reading hosts instead start a DetailLoadTask on a
 * small dedicated pool, and its RouteCallback gets onFinish before the load and onStart with the
 * result afterwards. Path segments are the arguments, and handle returns false for schemes or
 * hosts it does not route.
 */
package com.sysato.comic.logics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sysato.comic.activity.BookCaseActivity;
import com.sysato.comic.activity.CartoonRankActivity;
import com.sysato.comic.activity.CategoryListActivity;
import com.sysato.comic.activity.CommentDetailActivity;
import com.sysato.comic.activity.DownloadActivity;
import com.sysato.comic.activity.NewCategoryActivity;
import com.sysato.comic.apps.AuthenticateEmailActivity;
import com.sysato.comic.apps.HomeActivity;
import com.sysato.comic.apps.LoginActivity;
import com.sysato.comic.apps.PersonActivity;
import com.sysato.comic.apps.SystemMessageActivity;
import com.sysato.comic.apps.WebViewActivity;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.db.audio.history.AudioBookHistory;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.player.PlayRecord;
import com.sysato.comic.search.NewSearchActivity;

import app.download.DownloadHelper;
import app.cache.EpisodeCache;
import app.player.callback.EpisodeListListener;
import app.melsano.RouteCallback;
import app.melsano.UrlHandler;
import app.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class UrlActionHandler implements UrlHandler {
    private static final String TAG = ComicLog.tagFor(UrlActionHandler.class);
    /**
     * Matches only the exact lowercase string "true"; null or "TRUE" gives false.
     */
    private static boolean isTrueString(String path) {
        if ("true".equals(path)) {
            return true;
        }
        return false;
    }

    /**
     * The path starts with "/", so splitting "/123/45" gives ["", "123", "45"] and key is data[1],
     * "123". A null path gives an empty array and a null key.
     */
    private boolean handleInternalAction(Context context, String host, Uri uri, RouteCallback callback, Bundle extras) {
        String data[] = null;
        String uriPath = uri.getPath();
        if (uriPath != null) {
            data = uriPath.split("/");
        } else {
            data = new String[0];
        }

        final String key = data.length > 1 ? data[1] : null;
        ComicLog.logSilent(TAG, "doActionAppInternal: host = " + host + " | data = " + Arrays.toString(data) + " | key = " + key);

        switch (host) {
            case "home":
                startInternalActivity(context, HomeActivity.class, null, null);
                break;
            case "bindmail":
                startInternalActivity(context, AuthenticateEmailActivity.class, null, null);
                break;
            case "login":
                startInternalActivity(context, LoginActivity.class, null, null);
                break;
            case "ranking":
                // key may be null here, in which case a null first parameter is passed to the
                // activity.
                startInternalActivity(context, CartoonRankActivity.class, key, null);
                break;
            case "mymanga":
                startInternalActivity(context, PersonActivity.class, null, null);
                break;
            case "likeComment":
                if (data.length > 1) {
                    startInternalActivity(context, CommentDetailActivity.class, data[1], null);
                }
                break;
            case "message":
                startInternalActivity(context, SystemMessageActivity.class, null, null);
                break;
            case "search":
                if (data.length > 1) {
                    NewSearchActivity.Companion.start(context, key);
                }
                break;
            case "category":
                // The finally block starts the screen whether or not parsing succeeded, so "/abc"
                // opens category 0.
                if (data.length >= 2) {
                    int categoryId = 0;
                    try {
                        categoryId = Integer.parseInt(key);
                    } catch (NumberFormatException e) {
                        // an invalid id opens the default category
                    } finally {
                        NewCategoryActivity.Companion.start(context, categoryId);
                    }
                }
                break;
            case "categoryTag":
                if (data.length >= 3) {
                    int categoryId = 0;
                    int tagId = 0;
                    // The category id is parsed first. "/5/x" yields category 5 with tag 0, while
                    // "/x/5" fails before the tag is read and yields 0 and 0.
                    try {
                        categoryId = Integer.parseInt(key);
                        tagId = Integer.parseInt(data[2]);
                    } catch (NumberFormatException e) {
                        // an invalid id falls back to the default tag
                    } finally {
                        CategoryListActivity.Companion.start(context, categoryId, null, tagId);
                    }
                }
                break;
            case "read":
                handleReadAction(context, data, extras, callback);
                break;
            case "readEpisode":
                handleReadEpisodeAction(context, data, extras, callback);
                break;
            case "open":
                String url = uri.toString();
                int index = url.indexOf("open");
                url = url.substring(index + 5);
                ComicLog.logSilent(TAG, "doActionAppInternal: OPEN_ACTION url = " + url);
                openWebUrl(context, url);
                break;
            case "download":
                DownloadActivity.Companion.start(context);
                break;
            case "favorite":
                BookCaseActivity.start(context, BookCaseActivity.TYPE_FAVORITE);
                break;
            case "history":
                BookCaseActivity.start(context, BookCaseActivity.TYPE_HISTORY);
                break;
            case "videos":
            case "book":
            case "soundFiction":
            case "cartoon":
                handleContentAction(context, data, extras, callback);
                break;
            // These hosts report the URI as handled (true) although nothing is started.
            case "forum":
            case "square":
                // not implemented
                break;
            // Unknown hosts return false so the caller can try another handler.
            default:
                return false;
        }
        return true;
    }

    /**
     * Loads the detail on ActionTaskExecutor's pool; results reach the callback on the UI thread
     * through the AsyncTask callbacks.
     */
    private static void executeDetailTask(Context context, int detailId, Bundle extras, RouteCallback callback) {
        DetailLoadTask detailLoadTask = new DetailLoadTask(context, extras, callback);
        ActionTaskExecutor.executeTask(detailLoadTask, detailId);
    }

    /**
     * Accepts "/id", "/id/fresh" and "/id/episode/continue". Example: "/88/3/true" gives detail
     * 88, episode 3 and the read flag; "/88/true" sets only the fresh flag. A non-numeric id or
     * episode makes the method return without loading anything.
     */
    private static void handleContentAction(Context context, String[] data, Bundle extras, RouteCallback callback) {
        Logger.log(data);
        int detailId;
        if (data != null && data.length >= 2) {
            try {
                detailId = Integer.parseInt(data[1]);
            } catch (NumberFormatException e) {
                return;
            }

            if (data.length > 3) {
                boolean isContinueRead = isTrueString(data[3]);
                int episodeId;
                try {
                    episodeId = Integer.parseInt(data[2]);
                } catch (NumberFormatException e) {
                    return;
                }
                executeDetailTask(context, detailId, buildDetailBundle(extras, detailId, episodeId, isContinueRead, false), callback);
            } else if (data.length > 2) {
                boolean isFreshFetch = isTrueString(data[2]);
                executeDetailTask(context, detailId, buildDetailBundle(extras, detailId, -1, false, isFreshFetch), callback);
            } else {
                executeDetailTask(context, detailId, buildDetailBundle(extras, detailId, -1, false, false), callback);
            }
        }
    }

    /**
     * Writes into the caller's bundle when one is given, so earlier keys in it survive; -1 as
     * episode_id means no specific episode.
     */
    private static Bundle buildDetailBundle(Bundle extras, int detailId, int episodeId, boolean isContinueRead, boolean isFreshFetch) {
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putInt("detail_id", detailId);
        extras.putInt("episode_id", episodeId);
        extras.putBoolean("read_flag", isContinueRead);
        extras.putBoolean("fresh_flag", isFreshFetch);
        return extras;
    }

    private static class DetailLoadTask extends AsyncTask<Integer, Void, ComicDetailResult> {
        private Context context;
        private int detailId = -1;
        private RouteCallback callback;
        private boolean isContinueRead = false;
        private int episodeId = -1;

        /**
         * Without extras, detailId and episodeId stay -1 and no continue-reading lookup happens.
         */
        private DetailLoadTask(Context context, Bundle extras, RouteCallback callback) {
            this.context = context;
            this.callback = callback;
            if (extras != null) {
                this.detailId = extras.getInt("detail_id", -1);
                this.isContinueRead = extras.getBoolean("read_flag", false);
                this.episodeId = extras.getInt("episode_id", -1);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onFinish runs on the UI thread before the background load and receives only
            // detail_id.
            if (this.callback != null) {
                Bundle extras = new Bundle(1);
                extras.putInt("detail_id", detailId);
                this.callback.onFinish(this.context, extras);
            }
        }

        @Override
        protected void onPostExecute(ComicDetailResult comicDetailResult) {
            super.onPostExecute(comicDetailResult);
            if (this.callback != null) {
                // onStart receives the full bundle when a detail was loaded; otherwise it receives
                // null.
                if (comicDetailResult != null && comicDetailResult.detail != null) {
                    Bundle extras = new Bundle(1);
                    extras.putInt("detail_id", detailId);
                    extras.putInt("subscribe_type", comicDetailResult.detail.type);
                    extras.putBoolean("read_flag", isContinueRead);
                    extras.putInt("episode_id", episodeId);
                    extras.putInt("cartoon_status", comicDetailResult.detail.cartoonStatus);
                    this.callback.onStart(this.context, extras);
                } else {
                    this.callback.onStart(this.context, null);
                }
            }
        }

        @Override
        protected ComicDetailResult doInBackground(Integer... integers) {
            Object obj = HttpApi.fetchComicDetailRaw(integers[0]);
            ComicDetailResult comicDetailResult = null;
            if (obj instanceof ComicDetailResult) {
                comicDetailResult = (ComicDetailResult) obj;
            }
            if (comicDetailResult == null) {
                comicDetailResult = AppDataCache.getComicDetail(integers[0]);
            }
            if (comicDetailResult == null) {
                comicDetailResult = HttpApi.loadComicDetail(integers[0]);
            }
            if (comicDetailResult == null) {
                comicDetailResult = DownloadHelper.buildDetailResult(integers[0]);
            }
            if (comicDetailResult != null) {
                comicDetailResult.timestamp = System.currentTimeMillis() / 1000;
                AppDataCache.cacheComicDetail(comicDetailResult);
            }
            // Episode resolution runs only when continue-reading is set and no positive episode
            // was given.
            if (!isContinueRead || episodeId > 0 || comicDetailResult == null || comicDetailResult.detail == null) {
                return comicDetailResult;
            }
            ComicDetailEpisodesResult.ComicEpisode episode = EpisodeCache.getEpisode(this.detailId, comicDetailResult.detail.episodesCount);
            if (episode != null) {
                // the episode to open is stored as an id or as an index, depending on the type
                switch (comicDetailResult.detail.type) {
                    case 1:
                    case 3:
                        episodeId = episode.id;
                        break;
                    case 2:
                        // Example: a cached episode with index 5 gives 4 for type 2 and 5 for type
                        // 4. An unknown type leaves episodeId unchanged.
                        episodeId = episode.index - 1;
                        break;
                    case 4:
                        episodeId = episode.index;
                        break;
                }
            }
            return comicDetailResult;
        }
    }

    /**
     * Skipping eight characters drops "webview/" from the decoded URI, and the rest is opened by
     * whatever app handles ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start
     * it.
     */
    private static void openWebView(Context context, Uri uri) {
        String url = uri.toString();
        int index = url.indexOf("webview");
        url = url.substring(index + 8);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Both parameters are put in as String extras, and null values are passed through as they are.
     */
    private static void startInternalActivity(Context context, Class clazz, String firstParam, String secondParam) {
        ComicLog.logSilent(TAG, "startInternalActivity: className = " + clazz.getSimpleName() +
                " | firstParam = " + firstParam + " | secondParam = " + secondParam);
        Intent intent = new Intent();
        intent.setClass(context, clazz);
        intent.putExtra("intent_extra_first_param", firstParam);
        intent.putExtra("intent_extra_second_param", secondParam);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void openWebUrl(Context context, String url) {
        Intent intent = new Intent();
        intent.setClass(context, WebViewActivity.class);
        intent.putExtra("web_view_url", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Needs exactly "/type/id" (three segments including the leading empty one). The episode is
     * taken from the last reading record for that type, and -1 is kept when there is no record or
     * the type is unknown. The read flag is set either way.
     */
    private static void handleReadAction(Context context, String[] data, Bundle extras, RouteCallback callback) {
        int detailId;
        if (data != null && data.length == 3) {
            int subscribeType;
            try {
                subscribeType = Integer.parseInt(data[1]);
                detailId = Integer.parseInt(data[2]);
            } catch (NumberFormatException e) {
                return;
            }
            int episodeId = -1;
            switch (subscribeType) {
                case 2:
                    PlayRecord historyDetail = HistoryDao.getVideoDetail(detailId, -1);
                    if (historyDetail != null) {
                        episodeId = historyDetail.videoEpisodeId;
                    }
                    break;
                case 1:
                    ComicDetailResult.ComicDetail comicDetail = HistoryDao.getComicDetail(context, detailId);
                    if (comicDetail != null) {
                        episodeId = comicDetail.lastEpisode;
                    }
                    break;
                case 3:
                    ComicDetailResult.ComicDetail bookDetail = HistoryDao.queryBookDetail(context, detailId, -1);
                    if (bookDetail != null) {
                        episodeId = bookDetail.lastEpisode;
                    }
                    break;
                case 4:
                    AudioBookHistory audioBookHistory = HistoryDao.getRecord(detailId);
                    if (audioBookHistory != null) {
                        episodeId = audioBookHistory.episodeIndex;
                        break;
                    }
                    break;
            }
            executeDetailTask(context, detailId, buildDetailBundle(extras, detailId, episodeId, true, false), callback);
        }
    }

    /**
     * Needs exactly "/type/id/index". The index is turned into a 1-based value before lookup.
     * Example: "/4/9/0" gives episode 1 for type 4, while type 2 subtracts one back and gets 0.
     */
    private static void handleReadEpisodeAction(Context context, String[] data, Bundle extras, RouteCallback callback) {
        if (data != null && data.length == 4) {
            int episodeIndex;
            int subscribeType;
            int detailId;
            try {
                subscribeType = Integer.parseInt(data[1]);
                detailId = Integer.parseInt(data[2]);
                episodeIndex = Integer.parseInt(data[3]);
            } catch (NumberFormatException e) {
                return;
            }
            episodeIndex += 1;
            switch (subscribeType) {
                case 1:
                case 3:
                    ComicDetailEpisodesResult.ComicEpisode episode = EpisodeCache.findEpisodeByIndex(detailId, episodeIndex);
                    if (episode != null) {
                        executeDetailTask(context, detailId, buildDetailBundle(extras, detailId, episode.id, true, false), callback);
                    } else {
                        // When the episode is not cached, this loads from that index and uses the
                        // first returned episode; if the load fails or returns nothing, no detail
                        // task is started.
                        EpisodeCache.loadFirstEpisode(detailId, episodeIndex, new EpisodeListListener() {
                            @Override
                            public void onLoadFailed(int start, int count) {
                            }

                            @Override
                            public void onEpisodesLoaded(int episodeId, int episodeType, ArrayList<ComicDetailEpisodesResult.ComicEpisode> results) {
                                if (results != null && results.size() > 0) {
                                    ComicDetailEpisodesResult.ComicEpisode firstEpisode = results.get(0);
                                    Bundle detailBundle = buildDetailBundle(extras, detailId, firstEpisode.id, true, false);
                                    executeDetailTask(context, detailId, detailBundle, callback);
                                }
                            }
                        });
                    }
                    break;
                case 2:
                    executeDetailTask(context, detailId, buildDetailBundle(extras, detailId, episodeIndex - 1, true, false), callback);
                    break;
                case 4:
                    executeDetailTask(context, detailId, buildDetailBundle(extras, detailId, episodeIndex, true, false), callback);
                    break;
            }
        }
    }

    /**
     * A null URI, a null host or an unhandled host returns false; http and https links are handled
     * before the scheme check.
     */
    @Override
    public boolean handle(Context context, Uri url, RouteCallback callback, Bundle extras) {
        if (url == null) {
            return false;
        }
        // The URI is decoded before it is parsed, so an encoded "%2F" in the path becomes a real
        // separator and adds path segments.
        final Uri uri = Uri.parse(Uri.decode(url.toString()));
        final String scheme = uri.getScheme();
        String host = uri.getHost();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            openWebUrl(context, uri.toString());
            return true;
        } else if (!"truecolor.manga".equals(scheme)) {
            return false;
        } else {
            if ("webview".equals(host)) {
                openWebView(context, uri);
                return true;
            }
            return host != null && handleInternalAction(context, host, uri, callback, extras);
        }
    }

    /**
     * Pool with one core thread, up to 128 threads and a queue of 10. After one task is running
     * and 10 are waiting, the next submission starts an extra thread. Extra threads idle for one
     * second exit, and once 128 threads are busy with a full queue, ThreadPoolExecutor's default
     * policy rejects further tasks.
     */
    private static class ActionTaskExecutor {
        private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
        private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>(10);
        private static final ThreadFactory threadFactory = new ActionThreadFactory();
        private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 128, 1, KEEP_ALIVE_UNIT, taskQueue, threadFactory);

        @SuppressLint({"NewApi"})
        private static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeTask(AsyncTask<Params, Progress, Result> task, Params... params) {
            task.executeOnExecutor(executor, params);
            return task;
        }

        private static class ActionThreadFactory implements ThreadFactory {
            /**
             * Threads are named "ActionTask #1", "#2" and so on in creation order.
             */
            private final AtomicInteger threadCounter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "ActionTask #" + threadCounter.getAndIncrement());
            }
        }
    }
}
