/*
 * Syncs comic, book, video and audio history both ways with a server. requestSync queues an
 * optional listener and starts a background task unless one is marked running. The task uploads
 * local records changed since the stored sync time; when the reply carries items, it wipes the
 * four local stores, merges the server items with the former local records per type and writes the
 * result back. The server hash and the sync time persist in preferences. Waiting listeners are
 * notified once a run ends without starting a follow-up run.
 */
package com.sysato.comic.logics;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;

import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.db.BookHistoryProvider;
import com.sysato.comic.db.ComicHistoryProvider;
import com.sysato.comic.db.VideoDataProvider;
import com.sysato.comic.db.audio.history.AudioBookHistoryManager;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.SynchronousCloudHistoryResult;
import com.sysato.comic.models.UploadCloudHistory;
import com.bravovio.util.PrefsUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudHistorySync {
    private static final String logTag = ComicLog.buildTag("CloudHistory");

    /**
     * Hash from the last server reply, sent back with the next upload; clearSyncTag resets it.
     */
    private static final String KEY_CLOUD_HISTORY_SYNC_TAG = "cloud_history_sync_tag";
    /**
     * Local time in milliseconds of the last completed exchange; records after it are uploaded and
     * counted as pending.
     */
    private static final String KEY_SYNC_TIME = "cloud_history_sync_time";

    // history item types as sent by the server
    private static final int ITEM_TYPE_COMIC = 1;
    /**
     * partitionResultByType drops any item whose type is none of these four.
     */
    private static final int ITEM_TYPE_VIDEO = 2;
    private static final int ITEM_TYPE_BOOK = 3;
    private static final int ITEM_TYPE_AUDIO = 4;

    private static String getSyncTag() {
        return PrefsUtil.getString(KEY_CLOUD_HISTORY_SYNC_TAG, "");
    }

    public static void clearSyncTag() {
        setSyncTag("");
    }

    private static void setSyncTag(String syncTag) {
        PrefsUtil.putString(KEY_CLOUD_HISTORY_SYNC_TAG, syncTag);
    }

    private static class CloudHistorySyncTask extends BackgroundTask {
        /**
         * Set only when a reply carried history data; onFinished uses it to decide whether another
         * run is needed.
         */
        private boolean mNeedCheckNextSync = false;

        /**
         * Checked after a run, against the sync time that run stored, to catch records written
         * while it was busy.
         */
        private boolean hasPendingChanges() {
            long lastSyncTime = getLastSyncTime();
            return ComicHistoryProvider.countHistoriesAfter(lastSyncTime) > 0
                    || BookHistoryProvider.countHistoryAfter(lastSyncTime) > 0
                    || VideoDataProvider.countRecordsSince(lastSyncTime) > 0
                    || AudioBookHistoryManager.getInstance().countRecords(lastSyncTime) > 0;
        }

        @Override
        protected void onFinished() {
            super.onFinished();
            // Cleared before the follow-up check so that startSync below, or a later requestSync,
            // can start a new task.
            syncInProgress = false;
            ComicLog.logSilent(logTag, "onEnd: mNeedCheckNextSync = " + mNeedCheckNextSync);
            // A follow-up run keeps the pending listeners waiting; they are notified only when a
            // run ends without scheduling another, for example after a failed request or with
            // nothing newer than the updated sync time.
            if (mNeedCheckNextSync && hasPendingChanges()) {
                startSync();
            } else {
                for (SyncListener pendingListener : pendingListeners) {
                    if (pendingListener != null) {
                        pendingListener.onSyncFinished();
                    }
                }
                // Cleared after notifying so each queued listener is called once.
                pendingListeners.clear();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation goes through the same cleanup, so the in-progress flag is released and
            // queued listeners are notified or a follow-up starts.
            onFinished();
        }

        @Override
        protected void doInBackground() {
            // Set here rather than in requestSyncWithListener, so the flag turns on only once the
            // task body runs.
            syncInProgress = true;
            mNeedCheckNextSync = false;
            long lastSyncTime = getLastSyncTime();
            String syncDataJsonString = buildSyncPayload(getSyncTag(), lastSyncTime);
            if (!TextUtils.isEmpty(syncDataJsonString)) {
                // Captured before the request; becomes the new sync time unless a merge replaces
                // it with the post-reply time.
                long currentTime = System.currentTimeMillis();
                ComicLog.logSilent(logTag, "work: " + syncDataJsonString);
                SynchronousCloudHistoryResult synchronousCloudHistoryResult = HttpApi.fetchSynchronousHistory(syncDataJsonString);
                ComicLog.logSilent(logTag, "work: synchronousCloudHistoryResult = " + synchronousCloudHistoryResult);
                if (synchronousCloudHistoryResult != null && synchronousCloudHistoryResult.isSuccess()) {
                    SynchronousCloudHistoryResult.CloudHistoryResult historyData = synchronousCloudHistoryResult.historyData;
                    if (historyData != null) {
                        ComicLog.logSilent(logTag, "work: web success : " + historyData.hash);
                        // Taken after the reply; it caps server operating times and becomes the
                        // stored sync time when items were merged.
                        long webServiceTime = System.currentTimeMillis();
                        if (historyData.isSuccessful()) {
                            UploadCloudHistory[] allItem = historyData.items;
                            if (allItem != null && allItem.length > 0) {
                                ArrayList<UploadCloudHistory> comicInsertItems = new ArrayList<>();
                                ArrayList<UploadCloudHistory> bookInsertItems = new ArrayList<>();
                                ArrayList<UploadCloudHistory> listenInsertItems = new ArrayList<>();
                                ArrayList<UploadCloudHistory> tvInsertItems = new ArrayList<>();
                                // Server items are in seconds with server-side episode indexes,
                                // the same form the load helpers produce, so the merge compares
                                // like with like.
                                partitionResultByType(historyData, comicInsertItems, bookInsertItems, listenInsertItems, tvInsertItems);
                                // Example: a web service time of 5000 ms gives a cap of 5 s, so a
                                // server item stamped 7 becomes 4; items at 5 or less are kept.
                                clampOperatingTimes(comicInsertItems, webServiceTime);
                                clampOperatingTimes(bookInsertItems, webServiceTime);
                                clampOperatingTimes(listenInsertItems, webServiceTime);
                                clampOperatingTimes(tvInsertItems, webServiceTime);
                                //local
                                ArrayList<UploadCloudHistory> localComicHistory = loadComicHistory(0, 0);
                                ArrayList<UploadCloudHistory> localBookHistory = loadBookHistory(0, 0);
                                ArrayList<UploadCloudHistory> localListenHistory = loadAudioHistory(0, 0);
                                ArrayList<UploadCloudHistory> localVideoHistory = loadVideoHistory(0, 0);

                                // The four stores are read into memory just above before being
                                // wiped; reversing the order would lose the local records the
                                // merge needs.
                                clearLocalHistory();

                                //merge
                                localComicHistory = mergeHistory(localComicHistory, comicInsertItems);
                                localBookHistory = mergeHistory(localBookHistory, bookInsertItems);
                                localListenHistory = mergeHistory(localListenHistory, listenInsertItems);
                                localVideoHistory = mergeHistory(localVideoHistory, tvInsertItems);

                                //back to local format
                                convertToLocalFormat(localComicHistory);
                                convertToLocalFormat(localBookHistory);
                                convertToLocalFormat(localListenHistory);
                                convertToLocalFormat(localVideoHistory);

                                // The merged lists hold server items and surviving local records,
                                // converted back to local milliseconds and indexes, and they
                                // refill the cleared stores.
                                saveMergedHistory(localComicHistory, localBookHistory, localListenHistory, localVideoHistory);

                                // Only a merge moves the sync time to the post-reply clock.
                                currentTime = webServiceTime;
                            }
                        }

                        // The hash and time are stored whenever history data came back, even if it
                        // reports failure or has no items.
                        setSyncTag(historyData.hash);
                        setLastSyncTime(currentTime);
                        ComicLog.logSilent(logTag, "work: finish " + currentTime);
                        mNeedCheckNextSync = true;
                    }
                } else {
                    // A null or failed reply ends the chain: onFinished notifies listeners instead
                    // of running again.
                    mNeedCheckNextSync = false;
                }
            } else {
                mNeedCheckNextSync = false;
            }
        }

        /**
         * Passes 100 as the limit for each of the four types, with records already in server form.
         * Records whose status is unset go out as deletions carrying only type, id and time; the
         * rest go out as full updates.
         */
        private String buildSyncPayload(String syncHash, long lastSyncTime) {
            ArrayList<UploadCloudHistory> uploadItems = new ArrayList<>();
            uploadItems.addAll(loadComicHistory(lastSyncTime, 100));
            uploadItems.addAll(loadBookHistory(lastSyncTime, 100));
            uploadItems.addAll(loadAudioHistory(lastSyncTime, 100));
            uploadItems.addAll(loadVideoHistory(lastSyncTime, 100));

            JSONArray deleteArray = new JSONArray();
            JSONArray updateArray = new JSONArray();
            for (UploadCloudHistory item : uploadItems) {
                if (item.isHistoryStatusUnset()) {
                    addDeleteRecord(item, deleteArray);
                } else {
                    addUpdateRecord(item, updateArray);
                }
            }

            JSONObject syncRequest = new JSONObject();
            try {
                syncRequest.put("hash", syncHash);
                syncRequest.put("delete", deleteArray);
                syncRequest.put("update", updateArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return syncRequest.toString();
        }

        private void addDeleteRecord(UploadCloudHistory item, JSONArray deleteArray) {
            // Null entries are skipped, so the arrays hold only built records.
            if (null != item)  try {
                JSONObject json = new JSONObject();
                json.put("type", item.type);
                json.put("cartoon_id", item.cartoonId);
                json.put("operating_time", item.operatingTime);
                deleteArray.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void addUpdateRecord(UploadCloudHistory item, JSONArray updateArray) {
            if (null != item)  try {
                JSONObject json = new JSONObject();
                json.put("type", item.type);
                json.put("cartoon_id", item.cartoonId);
                json.put("episode_count", item.episodeCount);
                json.put("episode_id", item.episodeId);
                json.put("episode_index", item.episodeIndex);
                json.put("author", item.author);
                json.put("image_url", item.imageUrl);
                json.put("name", item.name);
                json.put("status", item.status);
                json.put("operating_time", item.operatingTime);
                json.put("page_index", item.pageIndex);
                json.put("offset", item.offset);
                json.put("position", item.position);
                json.put("path_index", item.pathIndex);
                json.put("path_position", item.pathPosition);
                updateArray.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void partitionResultByType(SynchronousCloudHistoryResult.CloudHistoryResult result,
                                           ArrayList<UploadCloudHistory> comic,
                                           ArrayList<UploadCloudHistory> book,
                                           ArrayList<UploadCloudHistory> audio,
                                           ArrayList<UploadCloudHistory> video) {
            for (UploadCloudHistory item : result.items) {
                switch (item.type) {
                    case ITEM_TYPE_COMIC:
                        comic.add(item);
                        break;
                    case ITEM_TYPE_BOOK:
                        book.add(item);
                        break;
                    case ITEM_TYPE_VIDEO:
                        video.add(item);
                        break;
                    case ITEM_TYPE_AUDIO:
                        audio.add(item);
                        break;
                }
            }
        }

        /**
         * Converts local form to server form in place: episodeIndex drops by one and operatingTime
         * goes from milliseconds to seconds, e.g. index 3 at 12345 ms becomes 2 at 12 s. A null
         * list is left alone.
         */
        private void convertToServerFormat(ArrayList<UploadCloudHistory> items) {
            if (items != null) {
                for (UploadCloudHistory item : items) {
                    item.episodeIndex--;
                    item.operatingTime /= 1000;
                }
            }
        }

        /**
         * Inverse of convertToServerFormat, so a round trip loses the sub-second part: 12 s comes
         * back as 12000 ms.
         */
        private void convertToLocalFormat(ArrayList<UploadCloudHistory> items) {
            if (items != null && items.size() > 0) {
                for (UploadCloudHistory item : items) {
                    item.episodeIndex++;
                    item.operatingTime *= 1000;
                }
            }
        }

        /**
         * limitMillis is in milliseconds while operatingTime is already in seconds, hence the
         * division.
         */
        private void clampOperatingTimes(ArrayList<UploadCloudHistory> items, long limitMillis) {
            if (items != null && items.size() > 0) {
                for (UploadCloudHistory item : items) {
                    if (item.operatingTime > limitMillis / 1000) {
                        item.operatingTime = limitMillis / 1000 - 1;
                    }
                }
            }
        }

        private void clearLocalHistory() {
            ComicHistoryProvider.clearHistory();
            BookHistoryProvider.clearHistory();
            VideoDataProvider.clearPlayRecords();
            AudioBookHistoryManager.getInstance().clearAll();
        }

        private void saveMergedHistory(ArrayList<UploadCloudHistory> comic, ArrayList<UploadCloudHistory> book,
                                       ArrayList<UploadCloudHistory> audio, ArrayList<UploadCloudHistory> video) {
            ComicHistoryProvider.saveCloudHistories(comic);
            BookHistoryProvider.insertHistories(book);
            VideoDataProvider.saveCloudHistory(video);
            AudioBookHistoryManager.getInstance().saveUploadHistories(audio);
        }

        /**
         * Each load helper returns the provider's list converted to server form in place; the
         * merge step calls them with since and limit both 0.
         */
        private ArrayList<UploadCloudHistory> loadComicHistory(long since, int limit) {
            ArrayList<UploadCloudHistory> list = ComicHistoryProvider.queryCloudHistories(since, limit);
            convertToServerFormat(list);
            return list;
        }

        private ArrayList<UploadCloudHistory> loadBookHistory(long since, int limit) {
            ArrayList<UploadCloudHistory> list = BookHistoryProvider.getHistoryAfter(since, limit);
            convertToServerFormat(list);
            return list;
        }

        private ArrayList<UploadCloudHistory> loadAudioHistory(long since, int limit) {
            ArrayList<UploadCloudHistory> list = AudioBookHistoryManager.getInstance().queryUploadHistories(since, limit);
            convertToServerFormat(list);
            return list;
        }

        private ArrayList<UploadCloudHistory> loadVideoHistory(long since, int limit) {
            ArrayList<UploadCloudHistory> list = VideoDataProvider.getCloudHistorySince(since, limit);
            convertToServerFormat(list);
            return list;
        }

        /**
         * Merges one type's local and server lists by cartoonId and returns the server list,
         * changed in place. A local record newer than its server match is restamped to now and
         * copied into it with copyFrom; an older or equal one is dropped in favour of the server
         * copy. Example: local id 7 at 120 s against server id 7 at 100 s updates the server
         * entry; at 90 s the server entry stays as it was.
         */
        private ArrayList<UploadCloudHistory> mergeHistory(ArrayList<UploadCloudHistory> localList,
                                                           @NonNull ArrayList<UploadCloudHistory> serverList) {
            if (localList != null && localList.size() > 0) {
                UploadCloudHistory localHistoryItem;
                UploadCloudHistory webItem;
                for (int i = 0; i < localList.size(); ++i) {
                    localHistoryItem = localList.get(i);

                    //去除与服务器同id的项
                    for (int j = 0; j < serverList.size(); ++j) {
                        webItem = serverList.get(j);
                        // Only the first server match for each local record is used.
                        if (localHistoryItem.cartoonId == webItem.cartoonId) {
                            if (localHistoryItem.operatingTime > webItem.operatingTime) {
                                //选取本地的记录，覆盖服务器的
                                localHistoryItem.operatingTime = System.currentTimeMillis() / 1000;
                                webItem.copyFrom(localHistoryItem);
                            }

                            // The decrement offsets the removal so the next local element is not
                            // skipped.
                            localList.remove(i);
                            --i;
                            break;
                        }
                    }
                }

                //将没有上传的轨迹全部自动上传
                if (localList.size() > 0) {
                    // Local records with no server counterpart are appended, stamped with the
                    // current time in seconds.
                    for (int i = 0; i < localList.size(); ++i) {
                        localHistoryItem = localList.get(i);
                        localHistoryItem.operatingTime = System.currentTimeMillis() / 1000;
                        serverList.add(localHistoryItem);
                    }
                }
            }
            // With a null or empty local list the server list is returned untouched.
            return serverList;
        }

        private long getLastSyncTime() {
            return PrefsUtil.getLong(KEY_SYNC_TIME, 0L);
        }

        private void setLastSyncTime(long time) {
            PrefsUtil.putLong(KEY_SYNC_TIME, time);
        }
    }

    /**
     * Static state shared by requestSyncWithListener and the running task's onFinished.
     */
    private static boolean syncInProgress = false;
    /**
     * Listeners wait here across follow-up runs until a run ends without starting another.
     */
    private static ArrayList<SyncListener> pendingListeners = new ArrayList<>();

    private static void startSync() {
        TaskRunner.execute(new CloudHistorySyncTask());
    }

    public static void requestSync() {
        requestSyncWithListener(null);
    }

    /**
     * A null listener just triggers a sync. While a task runs, the request only queues its
     * listener; new changes are picked up by the follow-up check through hasPendingChanges.
     */
    public static void requestSyncWithListener(SyncListener listener) {
        if (listener != null) {
            pendingListeners.add(listener);
        }
        ComicLog.logSilent(logTag, "syncCloudHistory: ");
        if (!syncInProgress) {
            startSync();
        }
    }

    public interface SyncListener {
        void onSyncFinished();
    }
}
