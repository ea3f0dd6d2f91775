/*
 * Syncs favorites for four content types with the cloud: it uploads local changes made since the
 * last sync time, writes back the merged list the server returns, and then fills in missing
 * details in batches. startSync and startSyncWithCallback keep one SyncTask per key in a static
 * map. A repeat call while that task exists just swaps its callback. The task runs through
 * TaskRunner, and when it finishes or fails it posts itself to SyncHandler, which reports the
 * per-type counts and removes the map entry. syncPending is cleared by a successful cloud
 * response, while syncEnabled is only set here and is not read by the task.
 */
package com.sysato.comic.logics;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.sysato.comic.db.BookFavoriteProvider;
import com.sysato.comic.db.ComicFavoriteProvider;
import com.sysato.comic.db.VideoDataProvider;
import com.sysato.comic.db.audio.favorite.AudioBookFavorite;
import com.sysato.comic.db.audio.favorite.AudioBookFavoriteManager;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.GetFavoriteDetailResult;
import com.sysato.comic.models.SynchronousCloudFavoriteResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;

public class FavoriteSyncManager {
    private static boolean syncPending;
    private static boolean syncEnabled;
    private static HashMap<String, BackgroundTask> syncTasks;
    private static SyncHandler syncHandler;
    /**
     * Order in which missing details are fetched: comic (1), book (3), video (2), audio (4).
     * Because three failed requests end the whole task, types later in this order are skipped
     * after such an abort.
     */
    private final static int[] SYNC_ORDER = {
            1, 3, 2, 4
    };

    static {
        // Sync starts out pending, so the first isSyncPending check reports outstanding work until
        // a cloud response succeeds.
        syncPending = true;
        syncEnabled = true;
        syncTasks = new HashMap<>();
        // The no-argument Handler constructor binds to the Looper of the thread that first loads
        // this class, so that thread must have a Looper; callbacks then run on it.
        syncHandler = new SyncHandler();
    }

    public static boolean isSyncPending() {
        return syncPending;
    }

    public static boolean isSyncEnabled() {
        return syncEnabled;
    }

    /**
     * Cancels only the task under the default key and drops it from the map, so the next startSync
     * creates a fresh task instead of reusing the cancelled one.
     */
    public static void resetSync() {
        syncEnabled = true;
        BackgroundTask backgroundTask = syncTasks.get("sync_default_key");
        if (backgroundTask != null) {
            TaskRunner.cancel(backgroundTask);
            syncTasks.remove("sync_default_key");
        }
    }

    public static void markSyncPending() {
        syncPending = true;
    }

    public static void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
    }

    /**
     * Keeps at most one task per key. If one is already queued or running, only its callback is
     * replaced, so just the most recent caller is notified and an earlier callback is dropped.
     */
    private static void enqueueSync(@NonNull String key, SyncCallback callback) {
        SyncTask syncTask = (SyncTask) syncTasks.get(key);
        if (syncTask == null) {
            SyncTask task = new SyncTask(key, callback);
            syncTasks.put(key, task);
            TaskRunner.execute(task);
        } else {
            syncTask.setCallback(callback);
        }
    }

    public static void startSync() {
        enqueueSync("sync_default_key", null);
    }

    public static void startSyncWithCallback(SyncCallback syncCallback) {
        enqueueSync("sync_default_key", syncCallback);
    }

    public static class FavoriteEntry {
        public int id;
        public long time;

        /**
         * The type is accepted but not stored; after parsing, an entry's type is known only from
         * the list it was put in.
         */
        private FavoriteEntry(int id, int type, long time) {
            this.id = id;
            this.time = time;
        }
    }

    /**
     * Splits a server favorite string into one list per content type, using the same numbering as
     * the rest of the sync (1 comic, 2 video, 3 book, 4 audio).
     */
    public static class FavoriteListParser {
        private ArrayList<FavoriteEntry> comicEntries;
        private ArrayList<FavoriteEntry> videoEntries;
        private ArrayList<FavoriteEntry> bookEntries;
        private ArrayList<FavoriteEntry> audioEntries;

        public FavoriteListParser() {
            comicEntries = new ArrayList<>();
            videoEntries = new ArrayList<>();
            bookEntries = new ArrayList<>();
            audioEntries = new ArrayList<>();
        }

        // entries look like "id:type:time", separated by commas
        public void parseEntries(String data) {
            if (TextUtils.isEmpty(data)) {
                return;
            }
            // Entries that do not split into exactly three fields are skipped, and unknown types
            // are dropped. A non-numeric field throws NumberFormatException, which is not caught
            // here. Example: "12:1:1600,7:4:1700" puts id 12 with time 1600 in the comic list and
            // id 7 in the audio list.
            String entries[] = data.split(",");
            for (String entry : entries) {
                String items[] = entry.split(":");
                if (items.length == 3) {
                    int id = Integer.parseInt(items[0]);
                    int type = Integer.parseInt(items[1]);
                    long time = Long.parseLong(items[2]);
                    switch (type) {
                        case 1:
                            comicEntries.add(new FavoriteEntry(id, type, time));
                            break;
                        case 2:
                            videoEntries.add(new FavoriteEntry(id, type, time));
                            break;
                        case 3:
                            bookEntries.add(new FavoriteEntry(id, type, time));
                            break;
                        case 4:
                            audioEntries.add(new FavoriteEntry(id, type, time));
                            break;
                    }
                }
            }
        }

        public FavoriteListParser(String data) {
            this();
            parseEntries(data);
        }
    }

    /**
     * Runs on the Looper thread. It reports counts in the order comic, book, video, audio, then
     * frees the key so a later startSync can create a new task.
     */
    private static class SyncHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            SyncTask syncTask = (SyncTask) msg.obj;
            if (syncTask.callback != null) {
                syncTask.callback.onResult(syncTask.comicCount, syncTask.bookCount, syncTask.videoCount, syncTask.audioCount);
            }
            FavoriteSyncManager.syncTasks.remove(syncTask.syncKey);
        }
    }

    private static class SyncTask extends BackgroundTask {
        public int bookCount;
        public SyncCallback callback;
        public int comicCount;
        public int audioCount;
        public int videoCount;
        public String syncKey;

        public SyncTask(String syncKey, SyncCallback callback) {
            this.syncKey = syncKey;
            this.callback = callback;
        }

        @Override
        protected void doInBackground() {
            // Builds one upload body by concatenating the comic, book, audio and video change
            // lists for everything changed after the stored sync time.
            long synchronousTimestamp = PrefsHelper.getSynchronousTimestamp();
            String bodyPayload = ComicFavoriteProvider.serializeSince(synchronousTimestamp);
            bodyPayload += BookFavoriteProvider.getChangesSince(synchronousTimestamp);
            bodyPayload += buildTimestampList(synchronousTimestamp);
            bodyPayload += VideoDataProvider.getSyncSummary(synchronousTimestamp);
            SynchronousCloudFavoriteResult cloudResp = HttpApi.fetchSynchronousFavorites(bodyPayload);
            // If the response is missing, unsuccessful or has no list, nothing is written locally
            // and syncPending stays true.
            if (cloudResp != null && cloudResp.isSuccess() && cloudResp.cloudFavorites != null) {
                FavoriteManager.disableFavoriteSync();
                applyRemoteData(cloudResp.cloudFavorites);
                // The sync time moves forward only after the remote list has been applied, so the
                // next payload carries only changes made after this point.
                PrefsHelper.setSynchronousTimestamp(PrefsHelper.getCurrentTimeSeconds());
                FavoriteSyncManager.syncPending = false;
                int errorCount;
                String ids;
                String pieces[];
                // For each type, the loop requests up to 20 ids that still lack details, fetches
                // them and stores or deletes them, until the provider returns no ids. It depends
                // on saveByType or deleteByType removing those ids from the next batch; otherwise
                // the same batch is requested again.
                for (int type : FavoriteSyncManager.SYNC_ORDER) {
                    errorCount = 0;
                    ids = "";
                    while (true) {
                        // three failed requests in a row stop the whole detail sync
                        if (errorCount == 3) {
                            return;
                        }
                        // After a failed request the same ids are retried; the list is rebuilt
                        // only once the error count is back to zero.
                        if (errorCount == 0) {
                            ids = buildIdsForType(type);
                        }
                        if (TextUtils.isEmpty(ids)) {
                            break;
                        }
                        GetFavoriteDetailResult res = HttpApi.loadFavoriteDetail(ids);
                        if (res == null || !res.isSuccess()) {
                            errorCount++;
                            continue;
                        }
                        // A non-empty reply is stored and counted. An empty reply deletes every id
                        // of the batch locally.
                        if (res.items != null && res.items.length > 0) {
                            addCount(type, res.items.length);
                            saveByType(type, res.items);
                        } else {
                            // Trailing empty strings are dropped by split, so an id string ending
                            // in a comma, as buildIdList produces, gives for example "5,9," →
                            // ["5","9"].
                            pieces = ids.split(",");
                            deleteByType(type, pieces);
                        }
                        // Resets the counter so each new batch gets its own three attempts.
                        errorCount = 0;
                    }
                }
            }
        }

        private void applyRemoteData(String data) {
            FavoriteListParser parser = new FavoriteListParser(data);
            ComicFavoriteProvider.upsertRecords(parser.comicEntries);
            BookFavoriteProvider.syncFavorites(parser.bookEntries);
            FavoriteManager.saveFavorites(parser.audioEntries);
            VideoDataProvider.saveFavorites(parser.videoEntries);
        }

        private void deleteByType(int type, String[] ids) {
            switch (type) {
                case 1:
                    ComicFavoriteProvider.deleteByIds(ids);
                    break;
                case 2:
                    VideoDataProvider.deleteFavoritesByIds(ids);
                    break;
                case 3:
                    BookFavoriteProvider.deleteFavorites(ids);
                    break;
                case 4:
                    FavoriteManager.addFavoriteIds(ids);
                    break;
            }
        }

        /**
         * Returns a comma-separated batch of up to 20 ids per type; an unknown type returns "",
         * which ends that type's loop.
         */
        private String buildIdsForType(int type) {
            switch (type) {
                case 1:
                    return ComicFavoriteProvider.getUnnamedIds(20);
                case 2:
                    return VideoDataProvider.getUnfilledIds(20);
                case 3:
                    return BookFavoriteProvider.getIdsWithoutDetail(20);
                case 4:
                    return buildIdList(20);
            }
            return "";
        }

        private String buildIdList(int limit) {
            List<AudioBookFavorite> list = AudioBookFavoriteManager.getInstance().getUnnamedRecent(limit);
            StringBuilder builder = new StringBuilder();
            if (list != null) {
                for (AudioBookFavorite record : list) {
                    builder.append(record.id);
                    builder.append(",");
                }
            }
            return builder.toString();
        }

        /**
         * Emits four colon fields per audio favorite changed after the timestamp, e.g. id 7,
         * operate 1, recentData 1700 → "7:4:1:1700,". The trailing comma lets it be concatenated
         * onto the other lists.
         */
        private String buildTimestampList(long synchTimestamp) {
            List<AudioBookFavorite> list = AudioBookFavoriteManager.getInstance().getRecentAfter(synchTimestamp);
            StringBuilder builder = new StringBuilder();
            if (list != null) {
                for (AudioBookFavorite record : list) {
                    builder.append(record.id);
                    builder.append(":");
                    builder.append(4);
                    builder.append(":");
                    builder.append(record.operate);
                    builder.append(":");
                    builder.append(record.recentData);
                    builder.append(",");
                }
            }
            return builder.toString();
        }

        public static void saveByType(int type, GetFavoriteDetailResult.FavoriteDetail[] details) {
            switch (type) {
                case 1:
                    ComicFavoriteProvider.updateDetails(details);
                    break;
                case 2:
                    VideoDataProvider.saveFavoriteDetails(details);
                    break;
                case 3:
                    BookFavoriteProvider.updateFavoriteDetails(details);
                    break;
                case 4:
                    FavoriteManager.saveFavoriteDetails(details);
                    break;
            }
        }

        /**
         * Counts add up across batches, and only successful non-empty batches contribute.
         */
        private void addCount(int type, int num) {
            switch (type) {
                case 1:
                    comicCount += num;
                    break;
                case 2:
                    videoCount += num;
                    break;
                case 3:
                    bookCount += num;
                    break;
                case 4:
                    audioCount += num;
                    break;
            }
        }

        /**
         * Both finishing and failing post the task to the handler, so the callback fires and the
         * map entry is freed in either case.
         */
        @Override
        protected void onFinished() {
            Message message = FavoriteSyncManager.syncHandler.obtainMessage();
            message.obj = this;
            FavoriteSyncManager.syncHandler.sendMessage(message);
        }

        @Override
        protected void onFailure() {
            Message message = FavoriteSyncManager.syncHandler.obtainMessage();
            message.obj = this;
            FavoriteSyncManager.syncHandler.sendMessage(message);
        }

        public void setCallback(SyncCallback callback) {
            this.callback = callback;
        }
    }

    /**
     * The arguments arrive in the order comic, book, video, audio, which is not the numeric type
     * order.
     */
    public interface SyncCallback {
        void onResult(int comicCount, int bookCount, int videoCount, int audioCount);
    }
}
