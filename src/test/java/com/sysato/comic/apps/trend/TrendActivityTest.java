package com.sysato.comic.apps.trend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.book.fiction.R;
import com.google.android.material.tabs.TabLayout;
import com.sysato.comic.audio.MusicService;
import com.sysato.comic.logics.api.BackendTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "my activity" screen: its three tabs, and the replacement's empty feed shown as such. */
@RunWith(RobolectricTestRunner.class)
public class TrendActivityTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class));
        BackendTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        BackendTestSupport.stopBackend();
    }

    @Test
    public void opensWithItsTabsAndTheEmptyFeed() throws Exception {
        TrendActivity activity = Robolectric.buildActivity(TrendActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.trend_tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.trend_review_text), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.trend_post_text), tabs.getTabAt(2).getText().toString());
        String empty = activity.getString(R.string.no_my_feed);
        long end = System.currentTimeMillis() + 10000;
        while (!shows(activity.getWindow().getDecorView(), empty) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(shows(activity.getWindow().getDecorView(), empty));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
