package com.sysato.comic.logics.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bravovio.web.ListResult;
import com.bravovio.web.ResponseData;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.HomeCategoryResult;
import com.sysato.comic.models.rank.RankCartoonResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.ErrorCodes;

/**
 * The catalogue side of HttpApi against the backend replacement: home tabs, a comic's detail and
 * paged lists.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {

    @Before
    public void setUp() {
        BackendTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        BackendTestSupport.stopBackend();
    }

    @Test
    public void homeCategoriesArriveOnTheBus() throws Exception {
        BackendTestSupport.Events events = new BackendTestSupport.Events();
        HttpApi.fetchHomeCategories(events.bus);
        HomeCategoryResult result = events.next(HomeCategoryResult.class);
        assertTrue(result.isSuccess());
        assertEquals(ErrorCodes.NETWORK_ERROR, result.code);
        assertEquals(5, result.items.length);
        assertEquals("Comics", result.items[1].name);
    }

    @Test
    public void comicDetailParsesWithEpisodesAndIsCachedAfterwards() throws Exception {
        BackendTestSupport.Answer answer = new BackendTestSupport.Answer();
        HttpApi.fetchComicDetail(101, true, ErrorCodes.DETAIL, answer);
        ResponseData response = answer.await();
        assertEquals(ErrorCodes.DETAIL, response.code);
        assertEquals(101, response.extras.getInt("detail_id"));
        ComicDetailResult result = (ComicDetailResult) response.data;
        assertTrue(result.isSuccess());
        assertEquals("Moon Harbor", result.detail.title);
        assertEquals(6, result.detail.episodes.length);
        // episodes 1 to 3 are free, 4 on cost 20 coins and are locked for a visitor
        assertEquals(0, result.detail.episodes[2].feeInfo.fee);
        assertEquals(20, result.detail.episodes[3].feeInfo.fee);
        assertFalse(result.detail.episodes[3].feeInfo.status);
        assertSame(result, HttpApi.loadComicDetail(101));
    }

    @Test
    public void rankingPagesFollowEachOther() throws Exception {
        BackendTestSupport.Events events = new BackendTestSupport.Events();
        HttpApi.fetchRankCartoons(1, events.bus);
        ListResult<?> first = events.next(ListResult.class);
        assertEquals(ErrorCodes.RANK_CARTOON_ERROR, first.code);
        assertEquals(10, first.items.size());
        assertEquals("Harbor Lights", ((RankCartoonResult.RankCartoon) first.items.get(0)).title);

        HttpApi.fetchRankCartoonsFiltered(1, events.bus);
        ListResult<?> more = events.next(ListResult.class);
        assertEquals(ErrorCodes.RANK_CARTOON_MORE_ERROR, more.code);
        // the data set has 10 titles: the second page adds none and ends the list
        assertEquals(10, more.items.size());
        assertFalse(more.success);
    }
}
