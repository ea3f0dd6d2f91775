package com.sysato.comic.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.activity.DownloadActivity;
import com.sysato.comic.activity.DownloadEpisodeListActivity;
import com.sysato.comic.activity.DownloadManagerActivity;
import com.sysato.comic.activity.ReadActivity;
import com.sysato.comic.apps.DetailTestSupport;
import com.sysato.comic.apps.DownloadSelectActivity;
import com.sysato.comic.db.DownloadChapterProvider;
import com.sysato.comic.db.DownloadDetailProvider;
import com.sysato.comic.db.DownloadEpisodeProvider;
import com.sysato.comic.db.DownloadPictureProvider;
import com.sysato.comic.db.download.DownloadAudioBookInfo;
import com.sysato.comic.download.service.AudioBookDownloadManager;
import com.sysato.comic.download.service.DownloadAudioBookService;
import com.sysato.comic.download.service.DownloadBookService;
import com.sysato.comic.download.service.DownloadComicService;
import com.sysato.comic.download.service.DownloadManager;
import com.sysato.comic.layouts.viewholders.DownloadViewHolder;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailEpisodesResult.ComicEpisode;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.DownloadBookInfo;
import com.sysato.comic.models.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import app.cache.EpisodeCache;
import app.context.SdkConfig;
import app.context2.AppContext;
import app.download.DownloadHelper;
import app.download.DownloadPaths;
import app.download.StorageInfo;
import app.home.recommend.DetailItem;
import app.player.callback.EpisodeListListener;

/**
 * Downloads against the backend replacement: the comic "Moon Harbor" (101, episodes 10101..10106,
 * four pages each, from the 4th on 20 coins each) is chosen, its pictures land in the app's
 * storage through DownloadComicService, and a delete takes files and rows away again.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    static final int COMIC = 101;

    Application app;
    DownloadComicService service;
    DownloadBookService bookService;
    DownloadAudioBookService audioService;
    boolean stopped;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BackendTestSupport.startBackend();
        AppContext.attachApplication(app);
        DetailTestSupport.initApp();
        SdkConfig.networkConnected = true;
        SdkConfig.mobileConnected = true;
        // the four download databases, as the manifest declares them; each test starts with new
        // files (the providers keep their open helper in a static field, as one process would)
        for (Class<?> provider : new Class<?>[] {DownloadDetailProvider.class, DownloadEpisodeProvider.class,
                DownloadPictureProvider.class, DownloadChapterProvider.class}) {
            java.lang.reflect.Field helper = provider.getDeclaredField("dbHelper");
            helper.setAccessible(true);
            helper.set(null, null);
        }
        Robolectric.setupContentProvider(DownloadDetailProvider.class, "com.book.fiction.download_detail");
        Robolectric.setupContentProvider(DownloadEpisodeProvider.class, "com.book.fiction.download_episode");
        Robolectric.setupContentProvider(DownloadPictureProvider.class, "com.book.fiction.download_picture");
        Robolectric.setupContentProvider(DownloadChapterProvider.class, "com.book.fiction.download_chapter");
        // a mounted card with room to spare (StorageInfo reads it through StatFs)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        // the last test's lists go first, so that the wait below ends only once init has made new ones
        java.lang.reflect.Field details = DownloadHelper.class.getDeclaredField("detailList");
        details.setAccessible(true);
        details.set(null, null);
        DownloadHelper.init(app);
        waitFor(() -> {
            try {
                return DownloadHelper.getDetailsByType(1) != null;
            } catch (NullPointerException notLoadedYet) {
                return false;
            }
        });
        service = Robolectric.buildService(DownloadComicService.class).create().get();
        bookService = Robolectric.buildService(DownloadBookService.class).create().get();
        audioService = Robolectric.buildService(DownloadAudioBookService.class).create().get();
    }

    @After
    public void tearDown() {
        UserSession.getInstance().setAccessToken(app, null);
        service.onDestroy();
        bookService.onDestroy();
        audioService.onDestroy();
        SdkConfig.networkConnected = true;
        EpisodeCache.clearAll();
        BackendTestSupport.stopBackend();
    }

    @Test
    public void novelChapterAddedWhileABatchDeleteRunsStillDownloads() throws Exception {
        // the third chapter of "The Lantern Keeper" (301), which the other cases leave alone
        BackendTestSupport.Answer answer = new BackendTestSupport.Answer();
        HttpApi.fetchComicDetail(301, true, 0, answer);
        ComicDetailResult.ComicDetail novel = ((ComicDetailResult) answer.await().data).detail;
        DownloadHelper.updateComicDownloads(app, novel, new ArrayList<>(allEpisodes(novel).subList(2, 3)));
        DownloadManager manager = new DownloadManager(app);
        try {
            // the batch delete (of a chapter that is not stored) waits for the manager's lock, so
            // the chapter is added while the batch runs
            synchronized (manager) {
                manager.removeAll(Collections.singletonList(new DownloadBookInfo()));
                manager.enqueueDownload(DownloadHelper.findBookInfo(301, 30103));
            }
            waitFor(() -> DownloadHelper.getBookStatus(301, 30103) == 2);
        } finally {
            manager.shutdown();
        }
    }

    /** The detail and its six episodes, as the detail screen hands them to DownloadSelectActivity. */
    static ComicDetailResult.ComicDetail loadDetail(List<ComicEpisode> episodes) throws Exception {
        BackendTestSupport.Answer detail = new BackendTestSupport.Answer();
        HttpApi.fetchComicDetail(COMIC, true, 0, detail);
        ComicDetailResult result = (ComicDetailResult) detail.await().data;
        assertTrue(result.isSuccess());
        EpisodeCache.loadEpisodeRange(COMIC, 6, 1, 6, new EpisodeListListener() {
            @Override
            public void onLoadFailed(int start, int count) {
            }

            @Override
            public void onEpisodesLoaded(int start, int count, ArrayList<ComicEpisode> loaded) {
                episodes.addAll(loaded);
            }
        });
        waitFor(() -> episodes.size() == 6);
        return result.detail;
    }

    /** Hands every command the app sent to the download service over to it, until done holds. */
    void runService(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Intent command;
            while ((command = shadowOf(app).getNextStartedService()) != null) {
                if ("com.book.fiction.download.services.IDownloadService".equals(command.getAction())) {
                    service.onStartCommand(command, 0, 1);
                    // 9: the manager ran out of tasks and stops itself
                    stopped |= command.getIntExtra("type", -1) == 9;
                } else if ("com.book.fiction.download.services.IDownloadBookService".equals(command.getAction())) {
                    bookService.onStartCommand(command, 0, 1);
                } else if ("com.book.fiction.download.services.IDownloadAudioBookService".equals(command.getAction())) {
                    audioService.onStartCommand(command, 0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static File episodeDir(int episodeId) {
        return new File(DownloadPaths.getDownloadPath() + COMIC + "/" + episodeId + "/");
    }

    static int rows(android.net.Uri uri, String where) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Chooses the first two (free) episodes and lets the service fetch their pages. */
    void downloadTwoFreeEpisodes() throws Exception {
        List<ComicEpisode> episodes = new ArrayList<>();
        ComicDetailResult.ComicDetail detail = loadDetail(episodes);
        ArrayList<ComicEpisode> chosen = new ArrayList<>(episodes.subList(0, 2));
        assertEquals(0, DownloadHelper.getPurchaseState(app, chosen));
        DownloadHelper.updateComicDownloads(app, detail, chosen);
        runService(() -> stopped && DownloadHelper.getEpisodeStatus(COMIC, 10101) == 2
                && DownloadHelper.getEpisodeStatus(COMIC, 10102) == 2);
    }

    @Test
    public void selectScreenChoosesTwoFreeEpisodesAndStartsTheirDownload() throws Exception {
        List<ComicEpisode> episodes = new ArrayList<>();
        ComicDetailResult.ComicDetail detail = loadDetail(episodes);
        // what the detail screen's download button starts
        Intent intent = new Intent(app, DownloadSelectActivity.class).putExtra("download_detail_info", detail);
        ActivityController<DownloadSelectActivity> controller = Robolectric.buildActivity(DownloadSelectActivity.class, intent);
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        DownloadSelectActivity activity = controller.setup().get();
        RecyclerView grid = activity.findViewById(R.id.gv_download_select);
        waitFor(() -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 800);
            return grid.getChildCount() == 6;
        });
        // the storage line shows the card's free space
        assertTrue(((TextView) activity.findViewById(R.id.storage_unused_size)).getText().length() > 0);
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        String selected = ((TextView) activity.findViewById(R.id.download_state)).getText().toString();
        assertTrue(selected.contains("2"));
        activity.findViewById(R.id.episodes_download_btn).performClick();

        runService(() -> stopped && DownloadHelper.getEpisodeStatus(COMIC, 10101) == 2
                && DownloadHelper.getEpisodeStatus(COMIC, 10102) == 2);
        assertEquals(2, DownloadHelper.getEpisodeList(COMIC).size());
        assertEquals(4, episodeDir(10102).listFiles().length);
        // the selection gave the size of what the download then fetched
        long fetched = 0;
        for (int episodeId : new int[] {10101, 10102}) {
            for (File picture : episodeDir(episodeId).listFiles()) {
                fetched += picture.length();
            }
        }
        assertTrue(selected, selected.contains(StorageInfo.formatSize(fetched, 2)) && selected.contains("KB"));
    }

    @Test
    public void selectScreenWithoutADetailClosesQuietly() {
        ActivityController<DownloadSelectActivity> controller = Robolectric.buildActivity(DownloadSelectActivity.class,
                new Intent(app, DownloadSelectActivity.class));
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        assertTrue(controller.setup().get().isFinishing());
        controller.destroy();
    }

    @Test
    public void twoFreeEpisodesDownloadTheirPicturesIntoTheAppStorage() throws Exception {
        downloadTwoFreeEpisodes();
        for (int episodeId : new int[] {10101, 10102}) {
            File[] pictures = episodeDir(episodeId).listFiles();
            assertNotNull(pictures);
            assertEquals(4, pictures.length);
            for (File picture : pictures) {
                assertFalse(picture.getName().endsWith(".tmp"));
                assertTrue(picture.length() > 0);
            }
            assertEquals(4, rows(DownloadPictureProvider.contentUri, "episode_id=" + episodeId));
        }
        // under the app's own external files folder
        assertTrue(episodeDir(10101).getPath().startsWith(app.getExternalFilesDir(null).getPath()));
        // the title row and the two episode rows
        assertEquals(1, rows(DownloadDetailProvider.contentUri, "cartoon_id=" + COMIC));
        assertEquals(2, rows(DownloadEpisodeProvider.contentUri, "cartoon_id=" + COMIC + " AND download_status=2"));
        // the finish notification opens the downloads screen
        android.app.Notification done = shadowOf((android.app.NotificationManager)
                app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(1003);
        assertNotNull(done);
        assertEquals(DownloadActivity.class.getName(),
                shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
        // the reader opens a downloaded episode from these files
        assertEquals(4, DownloadHelper.loadPictures(app, 10101).pictures.length);
        assertTrue(new File(DownloadHelper.loadPictures(app, 10101).pictures[0].imageUrl).exists());
    }

    @Test
    public void downloadsScreenListsTheTitleWithBothEpisodesDone() throws Exception {
        downloadTwoFreeEpisodes();
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class);
        // it brings its own toolbar, as its manifest theme says
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        DownloadActivity activity = controller.setup().get();
        RecyclerView list = activity.findViewById(R.id.book_case_fragment_recycler);
        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.getChildCount() == 1 && list.getChildViewHolder(list.getChildAt(0)) instanceof DownloadViewHolder;
        });
        DownloadViewHolder row = (DownloadViewHolder) list.getChildViewHolder(list.getChildAt(0));
        assertEquals("Moon Harbor", row.title.getText().toString());
        assertTrue(row.downloadProgress.getText().toString(), row.downloadProgress.getText().toString().startsWith("2 episodes downloaded"));

        // a tap opens the title's episodes, both done
        row.itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadEpisodeListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, DownloadHelper.getEpisodeList(COMIC).size());
    }

    @Test
    public void episodeListShowsBothEpisodesAndDeletesTheCheckedOne() throws Exception {
        downloadTwoFreeEpisodes();
        Intent intent = new Intent(app, DownloadEpisodeListActivity.class).putExtra("cartoon_id", COMIC);
        ActivityController<DownloadEpisodeListActivity> controller = Robolectric.buildActivity(DownloadEpisodeListActivity.class, intent);
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        DownloadEpisodeListActivity activity = controller.setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        waitFor(() -> laidOut(list) == 2);
        assertEquals("Chapter 1", ((TextView) list.getChildAt(0).findViewById(R.id.episode_title)).getText().toString());
        assertEquals("Chapter 2", ((TextView) list.getChildAt(1).findViewById(R.id.episode_title)).getText().toString());

        // edit, check the first episode, delete, confirm
        shadowOf(activity).clickMenuItem(R.id.edit);
        laidOut(list);
        list.getChildAt(0).performClick();
        activity.findViewById(R.id.delete).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("delete_multiple_dialog_tag") != null);
        confirmView(activity, "delete_multiple_dialog_tag").performClick();

        runService(() -> DownloadHelper.getEpisodeList(COMIC).size() == 1 && !episodeDir(10101).exists());
        assertEquals(10102, DownloadHelper.getEpisodeList(COMIC).get(0).bookId);
        assertEquals(4, episodeDir(10102).listFiles().length);
        assertEquals(1, rows(DownloadEpisodeProvider.contentUri, "cartoon_id=" + COMIC));
        waitFor(() -> laidOut(list) == 1);
    }

    static int laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildCount();
    }

    static View confirmView(androidx.fragment.app.FragmentActivity activity, String tag) {
        androidx.fragment.app.Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        View content = dialog.getView() != null ? dialog.getView()
                : ((androidx.fragment.app.DialogFragment) dialog).getDialog().getWindow().getDecorView();
        return content.findViewById(R.id.confirm_sure_view);
    }

    @Test
    public void downloadedEpisodeOpensFromItsFilesWithoutTheNetwork() throws Exception {
        downloadTwoFreeEpisodes();
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class);
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        DownloadActivity downloads = controller.setup().get();
        // what the bookcase does for a title whose last read episode is downloaded
        ComicDetailResult.ComicDetail detail = DownloadHelper.buildComicDetail(COMIC).detail;
        detail.lastEpisode = 10101;
        downloads.openEpisodeByDownloadState(detail);
        Intent read = shadowOf(downloads).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());

        // offline: the replacement is gone, the pages come from the files
        BackendTestSupport.stopBackend();
        ActivityController<ReadActivity> reader = Robolectric.buildActivity(ReadActivity.class, read);
        reader.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        ReadActivity activity = reader.setup().get();
        RecyclerView pages = activity.findViewById(R.id.read_content_view);
        List<String> files = new ArrayList<>();
        waitFor(() -> {
            files.clear();
            for (Object item : ((com.drakeet.multitype.MultiTypeAdapter) pages.getAdapter()).getItems()) {
                if (item instanceof DetailItem && ((DetailItem) item).picture != null) {
                    files.add(((DetailItem) item).picture.imageUrl);
                }
            }
            return files.size() == 4;
        });
        for (String file : files) {
            assertTrue(file, file.startsWith(episodeDir(10101).getPath()) && new File(file).exists());
        }
    }

    @Test
    public void twoFreeNovelChaptersDownloadTheirTexts() throws Exception {
        // the novel "The Lantern Keeper" (301), chapters 30101 and 30102
        BackendTestSupport.Answer answer = new BackendTestSupport.Answer();
        HttpApi.fetchComicDetail(301, true, 0, answer);
        ComicDetailResult.ComicDetail novel = ((ComicDetailResult) answer.await().data).detail;
        List<ComicEpisode> chapters = allEpisodes(novel);
        DownloadHelper.updateComicDownloads(app, novel, new ArrayList<>(chapters.subList(0, 2)));
        runService(() -> DownloadHelper.getBookStatus(301, 30101) == 2 && DownloadHelper.getBookStatus(301, 30102) == 2);
        // each chapter: its text and its simplified text, in the app's storage
        for (int chapter : new int[] {30101, 30102}) {
            com.sysato.comic.models.book.BookChapterResult files = DownloadHelper.loadChapterPaths(app, chapter);
            assertTrue(new File(files.chapterData).length() > 0);
            assertTrue(new File(files.simplifiedFileUrl).length() > 0);
            assertTrue(files.chapterData.startsWith(DownloadPaths.getDownloadPath() + "301/"));
            // the chapter's size, which the app keeps twice over for its two texts
            assertEquals(1, rows(DownloadChapterProvider.chapterUri, "episode_id=" + chapter
                    + " AND episode_size=" + 2 * new File(files.chapterData).length()));
        }
        assertEquals(2, rows(DownloadChapterProvider.chapterUri, "book_id=301 AND download_status=2"));
    }

    @Test
    public void audioPartAskedForWithoutNetworkEndsAsFailed() throws Exception {
        // the audio book "Night Train Stories" (401), its first part 40101, chosen while Wi-Fi is off
        BackendTestSupport.Answer answer = new BackendTestSupport.Answer();
        HttpApi.fetchComicDetail(401, true, 0, answer);
        ComicDetailResult.ComicDetail audio = ((ComicDetailResult) answer.await().data).detail;
        List<ComicEpisode> parts = allEpisodes(audio);
        SdkConfig.networkConnected = false;
        DownloadHelper.updateComicDownloads(app, audio, new ArrayList<>(parts.subList(0, 1)));
        // the task gives up after its tries and shows the part as failed (4), not downloading
        runService(() -> DownloadHelper.findAudioBook(401, 40101) != null
                && DownloadHelper.findAudioBook(401, 40101).downloadStatus == 4);
    }

    @Test
    public void audioPartLargerThanTheFreeSpaceEndsAsFailed() throws Exception {
        // the second part of "Night Train Stories" (401), on a card with no free block left
        BackendTestSupport.Answer answer = new BackendTestSupport.Answer();
        HttpApi.fetchComicDetail(401, true, 0, answer);
        ComicDetailResult.ComicDetail audio = ((ComicDetailResult) answer.await().data).detail;
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
        DownloadHelper.updateComicDownloads(app, audio, new ArrayList<>(allEpisodes(audio).subList(1, 2)));
        // the task gives up and shows the part as failed (4), not downloading
        runService(() -> DownloadHelper.findAudioBook(401, 40102) != null
                && DownloadHelper.findAudioBook(401, 40102).downloadStatus == 4);
    }

    @Test
    public void audioPartDownloadsOnWifiWithMobileDataOffAndMobileDownloadsDisallowed() throws Exception {
        // a phone on Wi-Fi with its mobile data switched off; the setting leaves mobile downloads off
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // the third part of "Night Train Stories" (401)
        BackendTestSupport.Answer answer = new BackendTestSupport.Answer();
        HttpApi.fetchComicDetail(401, true, 0, answer);
        ComicDetailResult.ComicDetail audio = ((ComicDetailResult) answer.await().data).detail;
        DownloadHelper.updateComicDownloads(app, audio, new ArrayList<>(allEpisodes(audio).subList(2, 3)));
        runService(() -> DownloadHelper.findAudioBook(401, 40103) != null
                && (DownloadHelper.findAudioBook(401, 40103).downloadStatus == 2
                || DownloadHelper.findAudioBook(401, 40103).downloadStatus == 4));
        assertEquals(2, DownloadHelper.findAudioBook(401, 40103).downloadStatus);
    }

    @Test
    public void shuttingAudioDownloadsDownDropsEveryWaitingAndRunningPart() throws Exception {
        // seven free parts or more (the audio store outlives a test): the first three of 401 and
        // the four of "Tea House Tales" (402)
        List<DownloadAudioBookInfo> parts = new ArrayList<>();
        for (int title : new int[] {401, 402}) {
            BackendTestSupport.Answer answer = new BackendTestSupport.Answer();
            HttpApi.fetchComicDetail(title, true, 0, answer);
            ComicDetailResult.ComicDetail audio = ((ComicDetailResult) answer.await().data).detail;
            DownloadHelper.updateComicDownloads(app, audio, new ArrayList<>(allEpisodes(audio).subList(0, title == 401 ? 3 : 4)));
            parts.addAll(DownloadHelper.getAudioBookList(title));
        }
        // offline, so that each task ends at once without a file
        SdkConfig.networkConnected = false;
        AudioBookDownloadManager manager = new AudioBookDownloadManager(app);
        for (DownloadAudioBookInfo part : parts) {
            manager.addDownload(part);
        }
        // the main looper stands still, so no task reports its end: five keep running, the rest wait
        long end = System.currentTimeMillis() + 15000;
        while (manager.getRunningCount() != 5 || manager.getWaitingCount() != parts.size() - 5) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        manager.shutdown();
        assertEquals(0, manager.getWaitingCount());
        assertEquals(0, manager.getRunningCount());
    }

    @Test
    public void startAllWithoutTheCardSaysSoForComicsNovelsAndAudioBooks() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // the first part of a comic, a novel and an audio book (titles the other cases leave
        // alone): each single command says "no card"
        for (int title : new int[] {102, 302, 402}) {
            BackendTestSupport.Answer answer = new BackendTestSupport.Answer();
            HttpApi.fetchComicDetail(title, true, 0, answer);
            ComicDetailResult.ComicDetail detail = ((ComicDetailResult) answer.await().data).detail;
            DownloadHelper.updateComicDownloads(app, detail, new ArrayList<>(allEpisodes(detail).subList(0, 1)));
        }
        runService(() -> ShadowToast.shownToastCount() == 3);
        ShadowToast.reset();
        // what "Start all" sends: the managers queue such a list on a background task
        DownloadHelper.stopEpisodeTasks(app, DownloadHelper.getEpisodeList(102));
        DownloadHelper.stopBookTasks(app, DownloadHelper.getBookList(302));
        DownloadHelper.stopAudioBookTasks(app, DownloadHelper.getAudioBookList(402));
        runService(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(app.getString(R.string.no_sdcard_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidEpisodeCannotBeDownloadedByANewAccount() throws Exception {
        DetailTestSupport.logIn("downloads" + System.nanoTime() + "@mail.example");
        List<ComicEpisode> episodes = new ArrayList<>();
        loadDetail(episodes);
        ArrayList<ComicEpisode> paid = new ArrayList<>(episodes.subList(3, 4));
        // 1: the episode still has to be paid for, DownloadSelectActivity asks for the purchase
        assertEquals(1, DownloadHelper.getPurchaseState(app, paid));
    }

    @Test
    public void deletingTheTitleRemovesItsFilesAndRows() throws Exception {
        downloadTwoFreeEpisodes();
        // the downloads manager: select all, delete, confirm
        Intent intent = new Intent(app, DownloadManagerActivity.class).putExtra("type", 0);
        ActivityController<DownloadManagerActivity> controller = Robolectric.buildActivity(DownloadManagerActivity.class, intent);
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        DownloadManagerActivity activity = controller.setup().get();
        activity.findViewById(R.id.select_all).performClick();
        activity.findViewById(R.id.delete).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("delete_dialog_tag") != null);
        confirmView(activity, "delete_dialog_tag").performClick();

        runService(() -> DownloadHelper.getEpisodeList(COMIC).isEmpty()
                && !episodeDir(10101).exists() && !episodeDir(10102).exists());
        assertEquals(0, rows(DownloadEpisodeProvider.contentUri, "cartoon_id=" + COMIC));
        assertEquals(0, rows(DownloadDetailProvider.contentUri, "cartoon_id=" + COMIC));
        assertTrue(DownloadHelper.getDetailsByType(1).isEmpty());
        // the emptied manager closes itself
        waitFor(activity::isFinishing);
    }

    // every episode of a title, through the app's episode cache
    private List<ComicEpisode> allEpisodes(ComicDetailResult.ComicDetail detail) throws Exception {
        List<ComicEpisode> episodes = new ArrayList<>();
        EpisodeCache.loadEpisodeRange(detail.comicId, detail.episodesCount, 1, detail.episodesCount, new EpisodeListListener() {
            @Override
            public void onLoadFailed(int start, int count) {
            }

            @Override
            public void onEpisodesLoaded(int start, int count, ArrayList<ComicEpisode> loaded) {
                episodes.addAll(loaded);
            }
        });
        waitFor(() -> episodes.size() == detail.episodesCount);
        return episodes;
    }
}
