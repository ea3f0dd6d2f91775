package com.sysato.comic.logics.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravovio.web.ResponseData;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.models.ApiCommentsList;
import com.sysato.comic.models.ApiComicPicturesResult;
import com.sysato.comic.models.GetFavoriteDetailResult;
import com.sysato.comic.models.LoginResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.RegisterResult;
import com.sysato.comic.models.SynchronousCloudFavoriteResult;
import com.sysato.comic.models.UserProfileResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.ErrorCodes;
import app.context.SdkConfig;

/**
 * Accounts through PassportApi and HttpApi against the backend replacement: register then log in,
 * the profile of a new account, a comment posted and read back, favourites synced, and a paid
 * episode refused to an account without coins.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {

    @Before
    public void setUp() {
        BackendTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        SdkConfig.setAccessToken(null);
        BackendTestSupport.stopBackend();
    }

    /** Registers a new account and makes its token the one every request carries. */
    private static String registerAndLogIn(String account) throws Exception {
        BackendTestSupport.Answer registered = new BackendTestSupport.Answer();
        PassportApi.register(account, "secret-1", registered);
        ResponseData response = registered.await();
        assertEquals(ErrorCodes.RESPONSE_REGISTER_ID, response.code);
        RegisterResult register = (RegisterResult) response.data;
        assertTrue(register.message, register.isSuccess());
        assertNotNull(register.accessToken);

        BackendTestSupport.Answer loggedIn = new BackendTestSupport.Answer();
        PassportApi.login(account, "secret-1", loggedIn);
        response = loggedIn.await();
        assertEquals(ErrorCodes.loginRequest, response.code);
        LoginResult login = (LoginResult) response.data;
        assertTrue(login.isSuccess());
        assertNotEquals(register.accessToken, login.access_token);
        SdkConfig.setAccessToken(login.access_token);
        return login.access_token;
    }

    @Test
    public void registerThenLoginGivesANewProfileWithoutCoins() throws Exception {
        registerAndLogIn("reader1@example.com");

        BackendTestSupport.Answer profile = new BackendTestSupport.Answer();
        HttpApi.fetchUserProfile(0, "normal", profile);
        ResponseData response = profile.await();
        assertEquals(ErrorCodes.userProfileRequest, response.code);
        assertEquals("normal", response.extras.getString("type"));
        UserProfileResult result = (UserProfileResult) response.data;
        assertTrue(result.isSuccess());
        assertEquals("reader1", result.data.nickname);
        assertEquals(0, result.data.balance);
    }

    @Test
    public void wrongPasswordAndTakenAccountAreRefused() throws Exception {
        registerAndLogIn("reader2@example.com");

        BackendTestSupport.Answer again = new BackendTestSupport.Answer();
        PassportApi.register("reader2@example.com", "another-1", again);
        assertFalse(((RegisterResult) again.await().data).isSuccess());

        BackendTestSupport.Answer wrong = new BackendTestSupport.Answer();
        PassportApi.login("reader2@example.com", "not-the-password", wrong);
        LoginResult login = (LoginResult) wrong.await().data;
        assertFalse(login.isSuccess());
        assertNull(login.access_token);
    }

    @Test
    public void paidEpisodeStaysLockedForANewAccount() throws Exception {
        registerAndLogIn("reader3@example.com");

        BackendTestSupport.Events events = new BackendTestSupport.Events();
        HttpApi.fetchComicPictures(10104, events.bus);
        ApiComicPicturesResult pictures = events.next(ApiComicPicturesResult.class);
        assertEquals("failed", pictures.status);
        assertNull(pictures.pictures);

        BackendTestSupport.Answer bought = new BackendTestSupport.Answer();
        HttpApi.postEpisodeReaction(1, 101, 10104, bought);
        PostResult buy = (PostResult) bought.await().data;
        assertFalse(buy.isSuccess());
        assertTrue(buy.message, buy.message.startsWith("Not enough coins"));
    }

    @Test
    public void postedCommentIsReadBack() throws Exception {
        registerAndLogIn("reader4@example.com");

        BackendTestSupport.Answer posted = new BackendTestSupport.Answer();
        HttpApi.postCommentContent(102, "The moths are my favourite part.", posted);
        ResponseData response = posted.await();
        assertEquals(ErrorCodes.COMMENT_POSTED, response.code);
        assertTrue(((PostResult) response.data).isSuccess());

        BackendTestSupport.Answer list = new BackendTestSupport.Answer();
        HttpApi.fetchCommentsRefresh(102, list);
        response = list.await();
        assertEquals(102, response.extras.getInt("detail_id"));
        assertEquals(0, response.extras.getInt("request_page"));
        ApiCommentsList comments = (ApiCommentsList) response.data;
        assertEquals(1, comments.total);
        assertEquals("The moths are my favourite part.", comments.comments[0].content);
        assertEquals("reader4", comments.comments[0].nickname);
    }

    @Test
    public void favouritesSyncPerAccount() throws Exception {
        registerAndLogIn("reader5@example.com");
        SynchronousCloudFavoriteResult first = HttpApi.fetchSynchronousFavorites("101:1:0:1700000000,301:3:0:1700000005,");
        assertTrue(first.isSuccess());
        assertEquals("101:1:1700000000,301:3:1700000005,", first.cloudFavorites);

        // the same account on another device removes one and sees the other
        registerAndLogInAgain("reader5@example.com");
        SynchronousCloudFavoriteResult second = HttpApi.fetchSynchronousFavorites("101:1:-1:1700000100,");
        assertEquals("301:3:1700000005,", second.cloudFavorites);

        GetFavoriteDetailResult details = HttpApi.loadFavoriteDetail("301,");
        assertEquals(1, details.items.length);
        assertEquals("The Lantern Keeper", details.items[0].name);

        // another account has its own favourites
        registerAndLogIn("reader6@example.com");
        assertEquals("", HttpApi.fetchSynchronousFavorites("").cloudFavorites);
    }

    private static void registerAndLogInAgain(String account) throws Exception {
        BackendTestSupport.Answer loggedIn = new BackendTestSupport.Answer();
        PassportApi.login(account, "secret-1", loggedIn);
        SdkConfig.setAccessToken(((LoginResult) loggedIn.await().data).access_token);
    }
}
