package com.sysato.comic.apps;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.view.MenuItemCompat;

import com.book.fiction.R;
import com.sysato.comic.layouts.person.BadgeView;
import com.sysato.comic.layouts.person.PersonFunctionView;
import com.sysato.comic.layouts.person.PersonHeadFunctionView;
import com.sysato.comic.layouts.person.PersonHeadView;
import com.sysato.comic.layouts.person.PersonView;
import com.sysato.comic.layouts.person.PersonVipView;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.UserProfileResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.web.ResponseData;

import app.config.AppConfig;
import app.config.ErrorCodes;

/**
 * The person tab of the dock (tab 2, truecolor.manga://mymanga): the account head (log in, or the
 * profile settings of the logged-in account and its coins), favorites, history, downloads and the
 * wallet, the message lists, the notices behind the toolbar badge, and the settings behind the
 * toolbar's navigation icon.
 */
public class PersonActivity extends TitleBarActivity {

    private static final int USER_SETTING_REQUEST_CODE = 1001;

    private PersonView personView;
    private BadgeView messageBadge;
    private int noticeCount;

    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(PersonActivity.this, PersonUserSettingActivity.class));
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    };

    private View.OnClickListener headClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!UserSession.hasAccessToken()) {
                showFastLoginDialogFromSource("mycenter");
                return;
            }
            UserSession session = UserSession.getInstance();
            Intent intent = new Intent(PersonActivity.this, PersonUserSettingActivity.class);
            intent.putExtra("image_url", session.imageUrl);
            intent.putExtra("nickname", session.nickname);
            startActivityForResult(intent, USER_SETTING_REQUEST_CODE);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    };

    private View.OnClickListener walletClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showWalletDialogDefault(PersonActivity.this, "mycenter");
        }
    };

    /**
     * 0 favorites, 1 history, 2 downloads (through the app's links), 3 the wallet.
     */
    private PersonHeadFunctionView.ItemClickListener headFunctionListener = new PersonHeadFunctionView.ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            switch (position) {
                case 0:
                    handleUrl("truecolor.manga://favorite");
                    break;
                case 1:
                    handleUrl("truecolor.manga://history");
                    break;
                case 2:
                    handleUrl("truecolor.manga://download");
                    break;
                case 3:
                default:
                    walletClickListener.onClick(null);
                    break;
            }
        }
    };

    /**
     * The row position is the message_type of OtherMessageActivity: 0 coins, 1 replies, 2 likes.
     */
    private PersonFunctionView.ItemClickListener functionListener = new PersonFunctionView.ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            if (!UserSession.hasAccessToken()) {
                showFastLoginDialogFromSource("mycenter");
                return;
            }
            Intent intent = new Intent(PersonActivity.this, OtherMessageActivity.class);
            intent.putExtra("message_type", position);
            startActivity(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    };

    private View.OnClickListener messageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(PersonActivity.this, SystemMessageActivity.class));
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResId(R.string.person_text);
        setNavigationListener(settingsClickListener);
        setContentView(R.layout.activity_person_view);
        initPushMessageView();
        currentTab = 2;
        selectDockItem(currentTab);

        personView = (PersonView) findViewById(R.id.person_view);
        PersonHeadView headView = personView.getPersonHeadView();
        headView.bgImage.setOnClickListener(headClickListener);
        headView.riceView.setOnClickListener(walletClickListener);
        personView.getPersonVipView().setOnClickListener(walletClickListener);
        personView.getPersonHeadFunctionView().setItemClickListener(headFunctionListener);
        personView.getPersonFunctionView().setItemClickListener(functionListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUser();
        if (UserSession.hasAccessToken()) {
            HttpApi.fetchUserProfileAll(taskCallback);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_person, menu);
        MenuItem item = menu.findItem(R.id.menu_person_message);
        messageBadge = new BadgeView(this);
        messageBadge.setIconResource(R.drawable.person_system_message_no_read);
        messageBadge.setOnClickListener(messageClickListener);
        MenuItemCompat.setActionProvider(item, messageBadge);
        // Makes the badge's view now, so the count can be set before the toolbar shows it.
        item.getActionView();
        messageBadge.setBadgeCount(noticeCount);
        return true;
    }

    @Override
    protected void onNoticeCountChanged(int count) {
        noticeCount = count;
        if (messageBadge != null) {
            messageBadge.setBadgeCount(count);
        }
    }

    /**
     * Shows the account of the session, or the logged-out head.
     */
    private void refreshUser() {
        PersonHeadView headView = personView.getPersonHeadView();
        PersonVipView vipView = personView.getPersonVipView();
        if (UserSession.hasAccessToken()) {
            UserSession session = UserSession.getInstance();
            headView.bindUser(session.nickname, session.imageUrl, session.balance, session.level, session.userId,
                    UserSession.isVip(), UserSession.isAvVip());
            if (UserSession.isVip()) {
                vipView.setExpireTime(session.vipExpireTime);
                vipView.setVisibility(View.VISIBLE);
            } else {
                vipView.setVisibility(View.GONE);
            }
            showDialogWithFlag(AppConfig.personFirstLoginGuideKey, false);
        } else {
            headView.showLoggedOutViews();
            vipView.setVisibility(View.GONE);
            personView.hideNotices();
        }
        personView.resetLayout();
    }

    @Override
    protected void onLoginSucceeded(int loginRequestCode) {
        super.onLoginSucceeded(loginRequestCode);
        refreshUser();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == USER_SETTING_REQUEST_CODE) {
            refreshUser();
        }
    }

    @Override
    protected void onWebResponse(ResponseData data) {
        if (ErrorCodes.USER_PROFILE_REQUEST == data.code) {
            if (data.data != null) {
                UserProfileResult result = (UserProfileResult) data.data;
                if (result.isSuccess() && result.data != null) {
                    PrefsHelper.updateUserProfile(this, result.data);
                } else if ("error".equals(result.status) && -1001 == result.errorCode) {
                    // As in ComicBaseActivity: an invalid token is dropped.
                    PrefsHelper.clearUserData(getApplicationContext());
                }
                refreshUser();
            }
        } else {
            super.onWebResponse(data);
        }
    }
}
