/*
 * Receives comic episode download commands as intents and forwards them to one DownloadManager2,
 * with ForegroundServiceHelper starting a foreground notification on creation. For the matching
 * action, it reads the type extra, starts the manager's worker when isRunning is false, and maps
 * each type to add, restart or remove calls. Where the intent carries a single episode, it
 * re-reads the stored episode by episode and book id. The manager is created by the first start
 * command, and is stopped and dropped on destruction or on type 9.
 */
package com.sysato.comic.download.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.download.DownloadHelper;

import com.sysato.comic.models.DownloadDetailInfo;
import com.sysato.comic.models.DownloadEpisodeInfo;
import com.bravovio.util.ForegroundServiceHelper;

import java.util.ArrayList;
import java.util.List;

public class DownloadComicService extends Service {
    /**
     * Null until the first start command and after stopManager; the next command recreates it.
     */
    private DownloadManager2 manager;

    @Override
    public void onCreate() {
        super.onCreate();
        ForegroundServiceHelper.startForegroundNotification(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (manager != null) {
            manager.stopManager();
            manager = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (manager == null) {
            manager = new DownloadManager2(this);
        }
        // Other actions, and a null intent from a sticky restart, do nothing beyond creating the
        // manager.
        if (intent!=null && intent.getAction()!=null && intent.getAction().equals("com.book.fiction.download.services.IDownloadService")) {
            int type = intent.getIntExtra("type",-1);
            // The worker is started for every matching intent, before the type is examined.
            if (!manager.isRunning()) {
                manager.startWorker();
            }
            switch (type) {
                //下载
                case 2:
                case 7:
                    DownloadEpisodeInfo info = intent.getParcelableExtra("detail_episode_info");
                    if (info==null) {
                        return START_STICKY;
                    }
                    // findEpisodeInfo takes the episode id first, then the book id; a missing
                    // record is passed on as null.
                    info = DownloadHelper.findEpisodeInfo(info.episodeId,info.bookId);
                    manager.addTask(info);
                    break;
                case 6:
                    DownloadEpisodeInfo chapterInfo = intent.getParcelableExtra("detail_episode_info");
                    if (chapterInfo==null) {
                        return START_STICKY;
                    }
                    manager.addTask(DownloadHelper.findEpisodeInfo(chapterInfo.episodeId,chapterInfo.bookId));
                    break;
                case 3:
                    DownloadEpisodeInfo episodeInfo = intent.getParcelableExtra("detail_episode_info");
                    if (episodeInfo==null) {
                        return START_STICKY;
                    }
                    // Type 3 passes the stored episode to restartDownload.
                    manager.restartDownload(DownloadHelper.findEpisodeInfo(episodeInfo.episodeId,episodeInfo.bookId));
                    break;
                //删除下载
                case 4:
                    DownloadEpisodeInfo downloadInfo = intent.getParcelableExtra("detail_episode_info");
                    if (downloadInfo==null) {
                        return START_STICKY;
                    }
                    // Removal uses the intent's episode directly, with no storage lookup.
                    manager.removeDownload(downloadInfo);
                    break;
                //删除全部下载
                case 5:
                    Bundle bd = intent.getExtras();
                    // The detail list is a Serializable extra; each non-null entry's comicId is
                    // expanded with DownloadHelper.getEpisodeList, and all episodes are removed in
                    // one call.
                    List<DownloadDetailInfo> infoList = (List<DownloadDetailInfo>)bd.getSerializable("delete_all_download_list");
                    if (infoList!=null && !infoList.isEmpty()) {
                        List<DownloadEpisodeInfo> downloaded = new ArrayList<DownloadEpisodeInfo>();
                        for (int i = 0;i < infoList.size();i++) {
                            DownloadDetailInfo detailInfo = infoList.get(i);
                            if (detailInfo==null) {
                                continue;
                            }
                            downloaded.addAll(DownloadHelper.getEpisodeList(detailInfo.comicId));
                        }
                        manager.removeDownloads(downloaded);
                    }
                    break;
                //新增下载
                case 13:
                    Bundle args = intent.getExtras();
                    // Types 13 and 12 read episode lists under detail_episode_info_list, while
                    // type 14 reads a parcelable list under detail_episode_info.
                    List<DownloadEpisodeInfo> list = (List<DownloadEpisodeInfo>)args.getSerializable("detail_episode_info_list");
                    if (list== null || list.isEmpty() || list.size() == 0) {
                        return START_STICKY;
                    }
                    manager.addTasks(list);
                    break;
                case 12:
                    Bundle arg = intent.getExtras();
                    List<DownloadEpisodeInfo> pageList = (List<DownloadEpisodeInfo>) arg.getSerializable("detail_episode_info_list");
                    if (pageList== null || pageList.isEmpty() || pageList.size() == 0) {
                        return START_STICKY;
                    }
                    // Type 12 passes the whole list to restartDownloads, while type 13 uses
                    // addTasks.
                    manager.restartDownloads(pageList);
                    break;
                //删除下载列表
                case 14:
                    ArrayList<DownloadEpisodeInfo> downloadInfoList = intent.getParcelableArrayListExtra("detail_episode_info");
                    if (downloadInfoList==null) {
                        return START_STICKY;
                    }
                    manager.removeDownloads(downloadInfoList);
                    break;
                //停止服务
                case 9:
                    // The manager is stopped and dropped before the foreground state ends, so a
                    // later command starts a new one.
                    if (manager != null) {
                        manager.stopManager();
                        manager = null;
                    }
                    ForegroundServiceHelper.stopForegroundService(this);
                    break;
                default:
                    break;
            }
        }
        // Every path returns START_STICKY, so the system may recreate the service after killing
        // it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
