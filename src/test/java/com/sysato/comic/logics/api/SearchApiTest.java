package com.sysato.comic.logics.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysato.comic.search.model.SearchHotWordResult;
import com.sysato.comic.search.model.SearchItemResult;
import com.sysato.comic.search.model.SearchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.context.SdkConfig;
import app.home.ApiService;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * Search through the Retrofit service app.home.ApiService against the backend replacement (its
 * requests reach it through the same host override as the web layer's).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchApiTest {

    @Before
    public void setUp() {
        BackendTestSupport.startBackend();
        // Robolectric has no ANDROID_ID, and the Retrofit service sends it as a header
        SdkConfig.androidId = "test-device";
    }

    @After
    public void tearDown() {
        BackendTestSupport.stopBackend();
    }

    @Test
    public void searchGroupsTitlesByKindAndHotWordsAreListed() throws Exception {
        ApiService service = ApiService.ApiServiceHolder.create();
        SearchResult result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> service.searchByKeyword("harbor", continuation));
        assertEquals("success", result.getStatus());
        // "harbor" names a comic and a video, and is in a comic's description; every kind has its
        // group, an empty one where nothing matches (the app shows recommendations there)
        assertEquals(4, result.getData().size());
        SearchItemResult comics = result.getData().get(0);
        assertEquals(Integer.valueOf(1), comics.getType());
        assertEquals("Moon Harbor", comics.getData().get(0).getTitle());
        assertEquals(1, result.getData().get(1).getData().size());
        assertTrue(result.getData().get(2).getData().isEmpty());

        SearchHotWordResult hot = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> service.getHotWords(continuation));
        assertTrue(hot.getWords().contains("Sky Courier"));
    }
}
