package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.book.fiction.R;
import com.facebook.internal.FacebookInitProvider;
import com.bravovio.web.ResponseData;
import com.sysato.comic.audio.MusicService;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.NoticeResult;
import com.sysato.comic.models.RegisterResult;
import com.sysato.comic.models.UserProfileResult;
import com.sysato.comic.models.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import app.context.SdkConfig;

/**
 * The account screens against the backend replacement: sign up, log in and the person tab, a
 * refused password, a nickname kept by the server, Facebook sign-in answering "not signed in",
 * the notices listed on the messages screen, and the sign-in with a sibling app and the emoji
 * comment entry opening as the manifest declares them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Before
    public void setUp() {
        // No media service runs here: the float button's MediaBrowser stays unconnected.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class));
        // The manifest's FacebookInitProvider starts the Facebook SDK on a phone; Robolectric installs no provider.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.book.fiction.FacebookInitProvider");
        BackendTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        PrefsHelper.clearUserData(RuntimeEnvironment.getApplication());
        SdkConfig.setAccessToken(null);
        BackendTestSupport.stopBackend();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, condition.call());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Signs up through PassportApi and keeps the token, as the app does after a login. */
    private static void signUpAndKeepToken(String account) throws Exception {
        BackendTestSupport.Answer answer = new BackendTestSupport.Answer();
        PassportApi.register(account, "secret-1", answer);
        RegisterResult result = (RegisterResult) answer.await().data;
        assertTrue(result.isSuccess());
        UserSession.getInstance().setAccessToken(RuntimeEnvironment.getApplication(), result.accessToken);
    }

    @Test
    public void registerThenLogInShowsTheUserOnThePersonTab() throws Exception {
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.register_user_name, "first.reader@example.com");
        type(register, R.id.register_user_pwd, "secret-1");
        register.findViewById(R.id.register_btn).performClick();
        waitFor("sign-up finished", register::isFinishing);
        assertEquals(1002, shadowOf(register).getResultCode());

        PrefsHelper.logout(RuntimeEnvironment.getApplication());
        assertFalse(UserSession.hasAccessToken());

        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_name_edit_view, "first.reader@example.com");
        type(login, R.id.login_pwd_edit_view, "secret-1");
        login.findViewById(R.id.login_btn_view).performClick();
        waitFor("login finished", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        PersonActivity person = Robolectric.buildActivity(PersonActivity.class).setup().get();
        TextView name = person.findViewById(R.id.person_login_name_text);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertTrue(name.getText().toString(), name.getText().toString().startsWith("first.reader"));
        assertEquals(View.GONE, person.findViewById(R.id.person_login_text).getVisibility());
    }

    /** Sign-in with a sibling app and the emoji comment entry open as the manifest declares them, with their layouts. */
    @Test
    public void theAuthorizeAndCommentScreensOpenWithTheirLayouts() throws Exception {
        String[] screens = {"com.bravovio.account.QxAuthorizeActivity", "com.bravovio.emojikeyboard.CommentDialogActivity"};
        int[] views = {R.id.account_page_title, R.id.emoji_edit_text};
        for (int i = 0; i < screens.length; i++) {
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                    new ComponentName(RuntimeEnvironment.getApplication(), screens[i]), 0);
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).setup().get();
            assertNotNull(screens[i], activity.findViewById(views[i]));
        }
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        signUpAndKeepToken("someone@example.com");
        PrefsHelper.clearUserData(RuntimeEnvironment.getApplication());

        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_name_edit_view, "someone@example.com");
        type(login, R.id.login_pwd_edit_view, "not-the-password");
        login.findViewById(R.id.login_btn_view).performClick();
        waitFor("refusal shown", () -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(UserSession.hasAccessToken());
    }

    @Test
    public void aNicknameChangeIsKeptByTheServer() throws Exception {
        signUpAndKeepToken("namer@example.com");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonEditNameActivity.class)
                .putExtra("nickname", "namer");
        final PersonEditNameActivity edit = Robolectric.buildActivity(PersonEditNameActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        type(edit, R.id.et_person_user_setting_name, "Night Reader");
        View save = edit.findViewById(R.id.menu_person_edit_name_save);
        assertNotNull("save action in the toolbar", save);
        save.performClick();
        waitFor("name saved", edit::isFinishing);
        assertEquals(1007, shadowOf(edit).getResultCode());

        BackendTestSupport.Answer profile = new BackendTestSupport.Answer();
        HttpApi.fetchUserProfile(0, "normal", profile);
        ResponseData response = profile.await();
        assertEquals("Night Reader", ((UserProfileResult) response.data).data.nickname);
    }

    @Test
    public void aResetMailTellsItsValidityInWholeHours() throws Exception {
        signUpAndKeepToken("forgetful@example.com");
        PrefsHelper.clearUserData(RuntimeEnvironment.getApplication());
        final FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
        ((EditText) find.findViewById(R.id.find_pwd_email).findViewById(R.id.item_input)).setText("forgetful@example.com");
        find.findViewById(R.id.send_email).performClick();
        waitFor("reset mail sent", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Email sent"));
        // the server answers the seconds left, which the toast gives in whole hours
        assertEquals("Email sent. The link is valid for 24 hours.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookSignInAnswersNotSignedIn() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_fb_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The SDK's own screen, when it starts, ends at once without an account.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        if (started != null) {
            shadowOf(login).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        }
        String notSignedIn = login.getString(R.string.third_party_sign_in_error);
        waitFor("not signed in shown", () -> notSignedIn.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(UserSession.hasAccessToken());
    }

    @Test
    public void theMessagesScreenListsTheServersNotices() throws Exception {
        final SystemMessageActivity messages = Robolectric.buildActivity(SystemMessageActivity.class).setup().get();
        final ListView list = messages.findViewById(R.id.system_message_list_view);
        waitFor("notices listed", () -> list.getAdapter().getCount() >= 2
                && list.getAdapter().getItem(0) instanceof NoticeResult.NoticeItem);
        NoticeResult.NoticeItem newest = (NoticeResult.NoticeItem) list.getAdapter().getItem(0);
        assertEquals("Maintenance", newest.title);
    }
}
