package com.sysato.comic.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravovio.web.ResponseData;
import com.sysato.comic.db.BookFavoriteProvider;
import com.sysato.comic.db.BookHistoryProvider;
import com.sysato.comic.db.ComicFavoriteProvider;
import com.sysato.comic.db.ComicHistoryProvider;
import com.sysato.comic.db.DownloadDetailProvider;
import com.sysato.comic.db.VideoDataProvider;
import com.sysato.comic.db.audio.favorite.AudioBookFavoriteManager;
import com.sysato.comic.db.audio.history.AudioBookHistoryManager;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.LoginResult;
import com.sysato.comic.models.UserSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.adapter.StateListAdapter;
import app.context.SdkConfig;

/**
 * Titles of the backend replacement's catalogue, an account on it, waiting on the main looper and
 * the rows a bookcase list shows.
 */
final class BookcaseTestSupport {
    private BookcaseTestSupport() {
    }

    /**
     * A device creates the app's providers when the process starts, before any screen; their
     * static helpers rely on that. Robolectric creates a provider only on its first resolver
     * call, so the bookcase's stores are set up here, empty.
     */
    static void providers() {
        Robolectric.setupContentProvider(ComicFavoriteProvider.class, "com.book.fiction.favorite");
        Robolectric.setupContentProvider(BookFavoriteProvider.class, "com.book.fiction.book_favorite");
        Robolectric.setupContentProvider(ComicHistoryProvider.class, "com.book.fiction.comic_history");
        Robolectric.setupContentProvider(BookHistoryProvider.class, "com.book.fiction.book_history");
        Robolectric.setupContentProvider(VideoDataProvider.class, "com.book.fiction.videodataprovider");
        Robolectric.setupContentProvider(DownloadDetailProvider.class, "com.book.fiction.download_detail");
        // the video store keeps its first helper and the audio book stores are process-wide
        // Room singletons: emptied for each test
        VideoDataProvider.deleteFavorites(true);
        VideoDataProvider.clearPlayRecords();
        AudioBookFavoriteManager.getInstance().clearAll();
        AudioBookHistoryManager.getInstance().clearAll();
    }

    /**
     * The dock screens connect a MediaBrowser to the audio book player; Robolectric hands a bound
     * service no binder, so the player is declared unbindable and the browser reports a failed
     * connection, as with no player running.
     */
    static void noAudioPlayer() {
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), "com.sysato.comic.audio.MusicService"));
    }

    static ComicDetailResult.ComicDetail title(int id, int type, String name, int episodes) {
        ComicDetailResult.ComicDetail detail = new ComicDetailResult.ComicDetail();
        detail.comicId = id;
        detail.type = type;
        detail.title = name;
        detail.author = "Author " + id;
        detail.imgUrl = "https://img.comic.example/images/cover/" + id + ".png";
        detail.episodesCount = episodes;
        detail.status = 1;
        return detail;
    }

    /** Registers an account, logs in and keeps its token where the app looks for it. */
    static void logIn(String account) throws Exception {
        BackendTestSupport.Answer registered = new BackendTestSupport.Answer();
        PassportApi.register(account, "secret-1", registered);
        registered.await();
        BackendTestSupport.Answer loggedIn = new BackendTestSupport.Answer();
        PassportApi.login(account, "secret-1", loggedIn);
        ResponseData response = loggedIn.await();
        LoginResult login = (LoginResult) response.data;
        assertTrue(login.isSuccess());
        SdkConfig.setAccessToken(login.access_token);
        UserSession.getInstance().setAccessToken(RuntimeEnvironment.getApplication(), login.access_token);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the rows the shown page's list holds, top to bottom. */
    static List<String> rowTitles(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        List<String> out = new ArrayList<>();
        RecyclerView list = shownList(root);
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(com.book.fiction.R.id.cartoon_title);
                if (title == null) {
                    title = list.getChildAt(i).findViewById(com.book.fiction.R.id.item_title);
                }
                if (title != null && title.getText().length() > 0 && title.isShown()) {
                    out.add(title.getText().toString());
                }
            }
        }
        return out;
    }

    /** The titles of the recommendations the shown page's empty state offers. */
    static List<String> recommendTitles(Activity activity) {
        rowTitles(activity);
        List<String> out = new ArrayList<>();
        RecyclerView list = shownList(activity.getWindow().getDecorView());
        int[] ids = {com.book.fiction.R.id.recommend_one, com.book.fiction.R.id.recommend_two, com.book.fiction.R.id.recommend_three};
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            for (int id : ids) {
                View slot = list.getChildAt(i).findViewById(id);
                if (slot != null && slot.isShown()) {
                    out.add(((TextView) slot.findViewById(com.book.fiction.R.id.title)).getText().toString());
                }
            }
        }
        return out;
    }

    /** The row of the shown list whose title is the given text, or null. */
    static View rowWithTitle(Activity activity, String name) {
        rowTitles(activity);
        RecyclerView list = shownList(activity.getWindow().getDecorView());
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(com.book.fiction.R.id.cartoon_title);
            if (title == null) {
                title = row.findViewById(com.book.fiction.R.id.item_title);
            }
            if (title != null && name.contentEquals(title.getText())) {
                return row;
            }
        }
        return null;
    }

    /** A view of the dialog the activity shows under the tag, or null. */
    static View dialogView(Activity activity, String tag, int id) {
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
            return ((DialogFragment) fragment).getDialog().getWindow().getDecorView().findViewById(id);
        }
        return fragment != null && fragment.getView() != null ? fragment.getView().findViewById(id) : null;
    }

    /**
     * Waits until no page of the screen is still loading: the local loads refuse a second call
     * while one runs, so a test ends only once its loads are done.
     */
    static void settle(Activity activity) throws Exception {
        waitFor(() -> !loading(activity.getWindow().getDecorView()));
    }

    private static boolean loading(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView.Adapter<?> adapter = ((RecyclerView) view).getAdapter();
            return adapter instanceof StateListAdapter && ((StateListAdapter) adapter).getState() == 2;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (loading(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static RecyclerView shownList(View view) {
        if (view instanceof RecyclerView && view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = shownList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
