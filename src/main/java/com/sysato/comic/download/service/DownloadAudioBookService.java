/*
 * Receives audiobook chapter download commands as intents and forwards them to one
 * AudioBookDownloadManager, with ForegroundServiceHelper starting a foreground notification on
 * creation. For intents with the matching action, it reads an integer type extra, starts the
 * manager's worker if needed, and dispatches to add, pause, reload or remove calls, re-reading
 * stored records where the intent carries a single chapter. The manager is created lazily by the
 * first start command, and is shut down and dropped on destruction or on type 9; the next command
 * then builds a fresh one.
 */
package com.sysato.comic.download.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.download.DownloadHelper;

import com.sysato.comic.db.download.DownloadAudioBookInfo;
import com.sysato.comic.models.DownloadDetailInfo;
import com.bravovio.util.ForegroundServiceHelper;

import java.util.ArrayList;
import java.util.List;

public class DownloadAudioBookService extends Service {

    /**
     * A shut-down manager's thread cannot be started again, so the manager is discarded rather
     * than reused.
     */
    private AudioBookDownloadManager manager;

    @Override
    public void onCreate() {
        super.onCreate();
        ForegroundServiceHelper.startForegroundNotification(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (manager != null) {
            manager.shutdown();
            manager = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (manager == null) {
            manager = new AudioBookDownloadManager(this);
        }
        // Intents with another action, and the null intent a sticky restart delivers, only create
        // the manager and return START_STICKY.
        if (intent!=null && intent.getAction()!=null && intent.getAction().equals("com.book.fiction.download.services.IDownloadAudioBookService")) {
            int type = intent.getIntExtra("type",-1);
            // The worker is started for every matching intent, before the type is examined.
            if (!manager.isRunning()) {
                manager.startWorker();
            }
            switch (type) {
                //下载
                case 2:
                case 7:
                    DownloadAudioBookInfo bookInfo = intent.getParcelableExtra("detail_chapter_info");
                    if (bookInfo==null) {
                        return START_STICKY;
                    }
                    // The parcel is used only for its ids; the stored record is passed on, and if
                    // none is found, addDownload returns without doing anything.
                    bookInfo = DownloadHelper.findAudioBook(bookInfo.audioBookId,bookInfo.episodeId);
                    manager.addDownload(bookInfo);
                    break;
                case 6:
                    DownloadAudioBookInfo chapterInfo = intent.getParcelableExtra("detail_chapter_info");
                    if (chapterInfo==null) {
                        return START_STICKY;
                    }
                    manager.addDownload(DownloadHelper.findAudioBook(chapterInfo.audioBookId,chapterInfo.episodeId));
                    break;
                case 3:
                    DownloadAudioBookInfo stopDownload = intent.getParcelableExtra("detail_chapter_info");
                    if (stopDownload==null) {
                        return START_STICKY;
                    }
                    // Type 3 passes the stored record for these ids to pauseDownload.
                    manager.pauseDownload(DownloadHelper.findAudioBook(stopDownload.audioBookId,stopDownload.episodeId));
                    break;
                //删除下载
                case 4:
                    DownloadAudioBookInfo deleteDownload = intent.getParcelableExtra("detail_chapter_info");
                    if (deleteDownload==null) {
                        return START_STICKY;
                    }
                    // The intent's own object is passed; removeDownload looks up the stored record
                    // itself when nothing is running or queued.
                    manager.removeDownload(deleteDownload);
                    break;
                //删除全部下载
                case 5:
                    Bundle bd = intent.getExtras();
                    if (bd==null) {
                        return START_STICKY;
                    }
                    // Unchecked cast of the serialized list; each non-null entry's comicId is
                    // expanded with DownloadHelper.getAudioBookList, and the combined list is
                    // removed in one background batch.
                    List<DownloadDetailInfo> infoList = (List<DownloadDetailInfo>)bd.getSerializable("delete_all_download_list");
                    if (infoList!=null && !infoList.isEmpty()) {
                        List<DownloadAudioBookInfo> downloaded = new ArrayList<DownloadAudioBookInfo>();
                        for (int i = 0;i < infoList.size();i++) {
                            DownloadDetailInfo info = infoList.get(i);
                            if (info==null) {
                                continue;
                            }
                            downloaded.addAll(DownloadHelper.getAudioBookList(info.comicId));
                        }
                        manager.removeDownloads(downloaded);
                    }
                    break;
                //新增下载
                case 13:
                    Bundle args = intent.getExtras();
                    if (args==null) {
                        return START_STICKY;
                    }
                    List<DownloadAudioBookInfo> list = args.getParcelableArrayList("detail_chapter_info_list");
                    if (list == null || list.isEmpty() || list.size() == 0) {
                        return START_STICKY;
                    }
                    // addDownloads re-reads each entry from storage on a background thread.
                    manager.addDownloads(list);
                    break;
                case 12:
                    Bundle arg = intent.getExtras();
                    if (arg==null) {
                        return START_STICKY;
                    }
                    List<DownloadAudioBookInfo> pageList = arg.getParcelableArrayList("detail_chapter_info_list");
                    if (pageList== null || pageList.isEmpty() || pageList.size() == 0) {
                        return START_STICKY;
                    }
                    // reloadDownloads pauses each listed chapter while the queue is paused.
                    manager.reloadDownloads(pageList);
                    break;
                //删除下载列表
                case 14:
                    ArrayList<DownloadAudioBookInfo> downloadInfoList = intent.getParcelableArrayListExtra("detail_chapter_info");
                    if (downloadInfoList == null) {
                        return START_STICKY;
                    }
                    manager.removeDownloads(downloadInfoList);
                    break;
                //停止服务
                case 9:
                    // The manager is shut down and dropped before ForegroundServiceHelper ends the
                    // foreground state.
                    if (manager != null) {
                        manager.shutdown();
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
