package com.sysato.comic.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.bravovio.ad.AdManager;
import com.drakeet.multitype.MultiTypeAdapter;
import com.sysato.comic.apps.DetailTestSupport;
import com.sysato.comic.logics.api.BackendTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.context.SdkConfig;
import app.home.recommend.AdItem;

@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class Ads2ProbeTest {
    @org.junit.BeforeClass
    public static void up() { BackendTestSupport.startBackend(); }

    @Test
    public void probe() throws Exception {
        DetailTestSupport.initApp();
        SdkConfig.wifiConnected = true;
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), "com.sysato.comic.audio.MusicService"));
        com.bravovio.ad.AdStore.initStores(RuntimeEnvironment.getApplication(), "comic_read");
        for (int i = 0; i < 200 && AdManager.getResult("comic_read") == null; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        System.out.println("PROBE config comic_read " + (AdManager.getResult("comic_read") != null));
        com.sysato.comic.logics.api.HttpApi.fetchComicDetail(101, true, 0, new BackendTestSupport.Answer());
        final java.util.List<Object> loaded = new java.util.ArrayList<>();
        app.cache.EpisodeCache.loadEpisodeRange(101, 6, 1, 6, new app.player.callback.EpisodeListListener() {
            @Override public void onProgress(int kind, int position) { }
            @Override public void onEpisodesLoaded(int kind, int total, java.util.ArrayList<com.sysato.comic.models.ComicDetailEpisodesResult.ComicEpisode> episodes) { loaded.addAll(episodes); }
        });
        for (int i = 0; i < 200 && loaded.size() < 6; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class);
        intent.putExtra("detail_id", 101);
        intent.putExtra("episode_id", 10101);
        org.robolectric.android.controller.ActivityController<ReadActivity> c = Robolectric.buildActivity(ReadActivity.class, intent);
        c.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        ReadActivity a = c.setup().get();
        for (int i = 0; i < 250; i++) { try { shadowOf(Looper.getMainLooper()).idle(); } catch (Throwable t) { System.out.println("PROBE looper threw " + t); } Thread.sleep(20); }
        RecyclerView list = a.findViewById(R.id.read_content_view);
        MultiTypeAdapter ad = (MultiTypeAdapter) list.getAdapter();
        for (Object item : ad.getItems()) {
            System.out.println("PROBE item " + item.getClass().getSimpleName());
            if (item instanceof AdItem) {
                AdItem ai = (AdItem) item;
                System.out.println("PROBE ad " + ai.ad + " ready=" + (ai.ad != null && ai.ad.isReady()));
                if (ai.ad != null) {
                    FrameLayout f = new FrameLayout(a);
                    ai.ad.fillLayout(f);
                    System.out.println("PROBE filled children=" + f.getChildCount());
                }
            }
        }
        BackendTestSupport.stopBackend();
    }
}
