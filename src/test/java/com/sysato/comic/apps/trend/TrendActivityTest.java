package com.sysato.comic.apps.trend;

import static org.junit.Assert.assertEquals;

import com.book.fiction.R;
import com.google.android.material.tabs.TabLayout;
import com.sysato.comic.apps.DetailTestSupport;
import com.sysato.comic.logics.api.BackendTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The "my activity" screen: its three tabs, and the replacement's empty feed shown as such. */
@RunWith(RobolectricTestRunner.class)
public class TrendActivityTest {

    @Before
    public void setUp() {
        DetailTestSupport.initApp();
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
        DetailTestSupport.waitFor(() -> DetailTestSupport.texts(activity).contains(empty));
    }
}
