/*
 * Receives book download commands as intents and forwards them to one DownloadManager, with
 * ForegroundServiceHelper starting a foreground notification on creation. For the matching action,
 * it reads an integer type extra, calls begin when isRunning is false, and maps each type to a
 * manager call. Most single-book types first replace the intent's book with the stored record
 * found by bookId and sourceId. The manager is built by the first start command, and is shut down
 * and dropped on destruction or on type 9.
 */
package com.sysato.comic.download.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.download.DownloadHelper;

import com.sysato.comic.models.DownloadBookInfo;
import com.sysato.comic.models.DownloadDetailInfo;
import com.bravovio.util.ForegroundServiceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Description 书籍下载服务
 */
public class DownloadBookService extends Service {

    /**
     * Null until the first start command, and again after type 9 or onDestroy, so the next command
     * builds a new one.
     */
    private DownloadManager manager;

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
            manager = new DownloadManager(this);
        }
        // Only intents with this action are dispatched; others, including a null intent from a
        // sticky restart, still create the manager and return START_STICKY.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("com.book.fiction.download.services.IDownloadBookService")) {
            int type = intent.getIntExtra("type", -1);
            // begin is called for every matching intent, before the type is examined.
            if (!manager.isRunning()) {
                manager.begin();
            }
            switch (type) {
                case 2:
                case 7:
                    DownloadBookInfo bookInfo = intent.getParcelableExtra("detail_chapter_info");
                    if (bookInfo == null) {
                        return START_STICKY;
                    }
                    // The stored record is looked up by bookId and sourceId; if nothing is stored,
                    // the null is passed on.
                    bookInfo = DownloadHelper.findBookInfo(bookInfo.bookId, bookInfo.sourceId);

                    manager.enqueueDownload(bookInfo);
                    break;

                case 6:
                    DownloadBookInfo bookInfoAll = intent.getParcelableExtra("detail_chapter_info");
                    if (bookInfoAll == null) {
                        return START_STICKY;
                    }
                    manager.enqueueDownload(DownloadHelper.findBookInfo(bookInfoAll.bookId, bookInfoAll.sourceId));
                    break;

                case 3:
                    DownloadBookInfo stopInfo = intent.getParcelableExtra("detail_chapter_info");
                    if (stopInfo == null) {
                        return START_STICKY;
                    }
                    // Type 3 hands the stored record to addDownload, a different method from the
                    // enqueueDownload used by types 2, 6 and 7.
                    manager.addDownload(DownloadHelper.findBookInfo(stopInfo.bookId, stopInfo.sourceId));
                    break;

                case 4:
                    DownloadBookInfo deleteInfo = intent.getParcelableExtra("detail_chapter_info");
                    if (deleteInfo == null) {
                        return START_STICKY;
                    }
                    // The intent's own object is passed with no storage lookup.
                    manager.removeDownload(deleteInfo);
                    break;

                case 5:
                    Bundle bd = intent.getExtras();
                    if (bd == null) {
                        return START_STICKY;
                    }
                    // Unchecked cast of the serialized list; each non-null entry's comicId is
                    // expanded with DownloadHelper.getBookList, and the combined list goes to
                    // removeAll.
                    List<DownloadDetailInfo> infoList = (List<DownloadDetailInfo>)bd.getSerializable("delete_all_download_list");
                    if (infoList != null && !infoList.isEmpty()) {
                        List<DownloadBookInfo> downloaded = new ArrayList<DownloadBookInfo>();
                        for (int i = 0; i < infoList.size(); i++) {
                            DownloadDetailInfo info = infoList.get(i);
                            if (info == null) {
                                continue;
                            }
                            downloaded.addAll(DownloadHelper.getBookList(info.comicId));
                        }
                        manager.removeAll(downloaded);
                    }
                    break;

                case 13:
                    Bundle args = intent.getExtras();
                    // Types 13 and 12 read the list as a Serializable extra under
                    // detail_chapter_info_list, while type 14 reads a parcelable array list under
                    // detail_chapter_info.
                    List<DownloadBookInfo> list = (List<DownloadBookInfo>) args.getSerializable("detail_chapter_info_list");
                    if (list == null || list.isEmpty() || list.size() == 0) {
                        return START_STICKY;
                    }
                    manager.enqueueAll(list);
                    break;
                case 12:
                    Bundle arg = intent.getExtras();
                    if (arg == null) {
                        return START_STICKY;
                    }
                    List<DownloadBookInfo> pageList = (List<DownloadBookInfo>)arg.getSerializable("detail_chapter_info_list");
                    if (pageList == null || pageList.isEmpty() || pageList.size() == 0) {
                        return START_STICKY;
                    }
                    // Type 12 sends the whole list to addDownloads, while type 13 uses enqueueAll.
                    manager.addDownloads(pageList);
                    break;
                //删除下载列表
                case 14:
                    ArrayList<DownloadBookInfo> downloadInfoList = intent.getParcelableArrayListExtra("detail_chapter_info");
                    if (downloadInfoList == null) {
                        return START_STICKY;
                    }
                    manager.removeAll(downloadInfoList);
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
