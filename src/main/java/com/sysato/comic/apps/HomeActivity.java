/*
 * Runs the home screen: it loads the home categories, shows them as tabs over a fragment pager,
 * and switches between loading, error and content views. onCreate starts several independent
 * requests: forced update, notices, manga messages, new-user status, app config, categories and
 * server configuration. Their results return through result listeners, main-thread EventBus
 * subscribers, or onWebResponse, which branches on the response code. The selected category id is
 * shared by the page listener, a delayed reporting runnable and the static sHomeCategoryId, which
 * onPause writes and getDefaultTabPosition reads so the tab is restored later. A promotional home
 * dialog is shown only while this activity is the current instance; otherwise it is parked in the
 * pending fields and replayed in onResume.
 */
package com.sysato.comic.apps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.book.fiction.R;
import com.sysato.comic.activity.BookCaseActivity;
import com.sysato.comic.activity.NewCategoryActivity;
import com.sysato.comic.db.SystemMessageProvider;
import com.sysato.comic.layouts.FictionTabLayout;
import com.sysato.comic.layouts.LoadingView;
import com.sysato.comic.layouts.dialog.ConfirmMessageView;
import com.sysato.comic.layouts.dialog.ContentDialog;
import com.sysato.comic.layouts.dialog.ViewDialogFragment;
import com.sysato.comic.logics.AppDataCache;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ApiConfiguration;
import com.sysato.comic.models.AppConfigResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.FavoriteUpdateResult;
import com.sysato.comic.models.ForceVersionResult;
import com.sysato.comic.models.HomeCategoryResult;
import com.sysato.comic.models.HomeDialogResult;
import com.sysato.comic.models.MangaMessageResult;
import com.sysato.comic.models.NewUserResult;
import com.sysato.comic.models.NoticeResult;
import com.sysato.comic.models.VersionResult;
import com.sysato.comic.search.NewSearchActivity;
import com.bravovio.web.RequestError;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import app.theme.WindowHelper;
import analytics.LogDispatcher;
import app.config.AppConfig;
import app.config.ErrorCodes;
import app.home.NewHomeFragment;
import app.selection.AppInstaller;
import app.selection.AppUtils;
import app.selection.MangaMessageStore;
import app.context.SdkConfig;
import app.image.ImageLoader;
import com.sysato.comic.audio.log.ComicLog;
import com.gyf.immersionbar.ImmersionBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

/**
 * Builds on MainDockActivity, which supplies the handler, eventBus, taskCallback, dock bar and
 * tag-based dialog helpers used throughout this class.
 */
public class HomeActivity extends MainDockActivity {

    private static final String TAG = ComicLog.tagFor(HomeActivity.class);

    /**
     * Static, so it outlives any one activity instance. It holds the last selected category id for
     * restoring the tab; -1 means nothing has been saved yet.
     */
    public static int sHomeCategoryId = -1;

    private ImageView categoryIcon;
    private LoadingView loadingView;
    private LinearLayout errorView;
    private ViewPager viewPager;
    private FictionTabLayout tabLayout;
    private ImageView searchIcon;

    private HomeCategoryResult categoryResult;
    private CategoryPagerAdapter categoryAdapter;
    /**
     * Set from the pager on page selection and reset from sHomeCategoryId in
     * getDefaultTabPosition; uploadPageRunnable reads it when it runs, not when it is posted.
     */
    private int selectedCategoryId = -1;

    /**
     * Gates checkForceUpdate. It is cleared only when a forced-version response arrives while the
     * activity is not finishing, so a response dropped during finishing leaves it true.
     */
    private boolean isFirstRequest = true;

    /**
     * Together with the next two fields this is a single slot: a second dialog parked before
     * onResume overwrites the first, and only the latest one is replayed.
     */
    private HomeDialogResult.DialogResult pendingDialog;
    private Bitmap pendingDialogBitmap;
    private boolean hasPendingDialog = false;

    private ViewPager.OnPageChangeListener pageChangeListener =new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if(categoryResult != null && categoryResult.items != null){
                // The position indexes categoryResult.items directly, which works because
                // showCategories hands that same array to the adapter.
                HomeCategoryResult.HomeCategoryItem categoryItem = categoryResult.items[position];
                ComicLog.logSilent(TAG,"onPageSelected: position = "+position+" | categoryItem = " + categoryItem.toString());
                selectedCategoryId = categoryItem.categoryId;

                //tab切换上传时间记录
                handler.removeCallbacks(uploadPageRunnable);
                // With the removal just above, this debounces reporting: flicking through tabs A,
                // B and C within 2 s leaves one pending run, which reports C's id.
                handler.postDelayed(uploadPageRunnable,2000L);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    /**
     * Tapping the error view restarts the category request, and the loading view is shown again.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadHomeCategories();
        }
    };
    private View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NewCategoryActivity.Companion.start(HomeActivity.this, -1);
        }
    };
    private View.OnClickListener updateCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissDialog("update_apk_dialog_tag");
        }
    };
    private View.OnClickListener updateConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Bundle that createDialogView attached with setConfirmTag. When that
            // dialog was built with null data the tag is null and the click does nothing.
            Object tag = v.getTag();
            if (tag != null) {
                Bundle data = (Bundle) tag;
                String updateUrl = data.getString("apk_update_url", null);
                String whatNew = data.getString("dialog_message", null);
                AppInstaller.installOrOpenMarket(HomeActivity.this, updateUrl, getString(R.string.manga_app_name), whatNew);
            }
        }
    };

    /**
     * If another activity is in front, the dialog and bitmap are stored and the method returns;
     * onResume calls it again. Otherwise it builds a full-screen dialog whose image opens linkUrl
     * when one is present and whose close button only dismisses.
     */
    private void showHomeDialog(final HomeDialogResult.DialogResult dialog, Bitmap bitmap) {
        if (!(ComicBaseActivity.getCurrentInstance() instanceof HomeActivity)) {
            pendingDialog = dialog;
            pendingDialogBitmap = bitmap;
            hasPendingDialog = true;
            return;
        }

        final ContentDialog contentDialog = new ContentDialog(HomeActivity.this);
        View view = LayoutInflater.from(this).inflate(R.layout.home_dialog_layout, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.home_dialog_image);
        imageView.setImageBitmap(bitmap);
        ImageView closeView = (ImageView) view.findViewById(R.id.home_dialog_cancel);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentDialog.dismiss();
            }
        });
        if (!TextUtils.isEmpty(dialog.linkUrl)) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contentDialog.isShowing()) {
                        contentDialog.dismiss();
                    }
                    handleUrl(dialog.linkUrl);
                }
            });
        }

        // The check above guarantees the current instance is this activity here. The content view
        // is sized to the display's full width and height.
        Display display = ComicBaseActivity.getCurrentInstance().getWindowManager().getDefaultDisplay();

        int width = display.getWidth();
        int height = display.getHeight();
        contentDialog.setContentView(view, new ViewGroup.LayoutParams(width, height));
        // Skips showing when the activity is closing, so no dialog window is added to a window
        // that is going away.
        if (!isFinishing()){
            contentDialog.show();
        }
    }

    private void showLoading() {
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Creates one NewHomeFragment per category item. getCount is 0 until setData supplies items,
     * so an empty or null array gives an empty pager.
     */
    private class CategoryPagerAdapter extends FragmentPagerAdapter {

        private HomeCategoryResult.HomeCategoryItem[] categories;

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return categories == null ? 0 : categories.length;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // There is no bounds check; the pager only asks for positions below getCount.
            HomeCategoryResult.HomeCategoryItem item = categories[position];
            return item.name;
        }

        @NotNull
        @Override
        public Fragment getItem(int position) {
            HomeCategoryResult.HomeCategoryItem item = categories[position];
            return NewHomeFragment.Companion.newInstance(item.categoryId);
        }

        public void setData(HomeCategoryResult.HomeCategoryItem[] items) {
            categories = items;
            ComicLog.logSilent(TAG,"setData: ",Arrays.toString(items));
            // Makes the pager and any attached tab layout re-read the count and titles.
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so FragmentPagerAdapter looks up a fragment already created at
            // the same position and reuses it. getItem runs only for positions that have no
            // fragment yet.
            return position;
        }
    }

    /**
     * Posted with a 2 s delay after a tab is selected, and removed in onDestroy so it cannot fire
     * after destruction.
     */
    private Runnable uploadPageRunnable = new Runnable() {
        @Override
        public void run() {
            ComicLog.logSilent("PAGE_SHOW_UPLOAD","run: UploadPageShow :"+selectedCategoryId);
            if(!isFinishing()){
                //上报tab页面show事件
                LogDispatcher.reportHomeCategory(HomeActivity.this, selectedCategoryId);
            }
        }
    };

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        super.onBroadcastReceived(context, intent);
        String action = intent.getAction();
        // Either download broadcast re-runs the notice listener registration that onResume also
        // performs.
        if ("download_update_comic_broadcast".equals(action)
                || "download_delete_comic_broadcast".equals(action)) {
            registerNoticeListeners();
        }
    }

    /**
     * Asks the server only while the stored flag equals stateError. A successful reply with a user
     * sets stateNormal when checkStatus is true. Otherwise it sets stateActive and resets both
     * first-login guide flags to false. Any other reply leaves the flag unchanged, so the next
     * call asks again.
     */
    public void checkNewUser(){
        int flag = PrefsHelper.getNewUserFlag(this);
        if(flag == AppConfig.stateError){
            HttpApi.fetchNewUser( new ResultListener() {
                @Override
                public void onResult(ResponseData result) {
                    if(result != null && result.data != null){
                        NewUserResult newUserResult =(NewUserResult) result.data;
                        if(newUserResult!=null && newUserResult.isSuccess()&& newUserResult.user!=null){
                            if(newUserResult.user.checkStatus){
                                PrefsHelper.setNewUserFlag(HomeActivity.this,AppConfig.stateNormal);
                            }else{
                                PrefsHelper.setNewUserFlag(HomeActivity.this,AppConfig.stateActive);
                                PrefsHelper.setBooleanPref(HomeActivity.this, AppConfig.personFirstLoginGuideKey,false);
                                PrefsHelper.setBooleanPref(HomeActivity.this, AppConfig.readFirstLoginGuideKey,false);
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Receives the category result posted through eventBus. On success the top icons reappear and
     * the tabs are rebuilt; otherwise the error view replaces the loading view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getHomeCategoryResult(HomeCategoryResult result) {
        if (result.isSuccess()) {
            categoryResult = result;
            categoryIcon.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.VISIBLE);
            showCategories();
        } else {
            showError();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getLatestFavorites(FavoriteUpdateResult result) {
        // Passes the favorites update to FavoriteManager and does nothing else on this screen.
        FavoriteManager.notifyFavoriteUpdates(result);
    }

    /**
     * Fetches only while no config is cached. A failed or empty reply leaves the cache null, so a
     * later call requests again.
     */
    public void loadAppConfig(){
        if(AppDataCache.getAppConfig() == null){
            HttpApi.fetchAppConfig(new ResultListener() {
                @Override
                public void onResult(ResponseData result) {
                    if(result.data ==null){
                        return;
                    }
                    AppConfigResult tResult = (AppConfigResult) result.data;
                    if(tResult.isSuccess() && tResult.appConfig != null){
                        AppDataCache.setAppConfig(tResult.appConfig);
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view and views must exist before the requests below, because their callbacks
        // and showError touch those views.
        setContentView(R.layout.activity_home_view);
        ImmersionBar.with(this).init();
        // Registered before the category and favorites requests so that results posted to eventBus
        // reach the subscribers in this class.
        registerEventBus();
        initViews();
        handlePushIntent();
        selectDockItem(0);
        checkForceUpdate();
        loadSystemData();
        observeTopBarLayout();
        handleNewUserRecommend();//处理新用户引导推荐详情页
        checkNewUser();
        loadAppConfig();
        loadHomeCategories();
        checkServerMaintenance();
        // The base onCreate runs last here, after the layout is set and every startup request has
        // been issued.
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
        ImmersionBar.with(this).reset();
        // Drops any pending tab report so it cannot run against a destroyed activity.
        handler.removeCallbacks(uploadPageRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ComicLog.logSilent(TAG,"onPause: ");
        //仅保存1个界面的已选状态
        sHomeCategoryId = selectedCategoryId;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, and again on download broadcasts through onBroadcastReceived.
        registerNoticeListeners();

        if (hasPendingDialog) {
            // The flag is cleared before the replay, because showHomeDialog sets it again if this
            // activity is still not the current instance.
            hasPendingDialog = false;
            showHomeDialog(pendingDialog, pendingDialogBitmap);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Issues its request only on the first start after launch, while favorite ids are
        // requested on every start.
        syncUserInfoOnStart();
        FavoriteManager.requestFavoriteIds(this, eventBus);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestErrorEvent(RequestError event) {
        // Only network errors switch to the error view; other error codes are ignored here.
        if (event != null && ErrorCodes.NETWORK_ERROR == event.code) {
            showError();
        }
    }

    public ImageView getCategoryIcon() {
        return categoryIcon;
    }

    public ImageView getSearchIcon() {
        return searchIcon;
    }

    public FictionTabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * The forced update dialog is neither cancelable nor closed by outside taps, so the user must
     * choose update or exit.
     */
    @Override
    protected Fragment createDialogFragmentByTagWithBundle(String tag, Bundle data) {
        Fragment fragment;
        if ("force_update_apk_dialog_tag".equals(tag)) {
            View view = createDialogView(tag, data);
            ViewDialogFragment viewDialogFragment = ViewDialogFragment.newInstance();
            viewDialogFragment.setContentView(view);
            viewDialogFragment.setCanceledOnTouchOutside(false);
            viewDialogFragment.setCancelable(false);
            fragment = viewDialogFragment;
        } else {
            fragment = super.createDialogFragmentByTagWithBundle(tag, data);
        }
        return fragment;
    }

    @Override
    protected View createDialogView(String tag, Bundle data) {
        View view;
        if ("force_update_apk_dialog_tag".equals(tag)) {
            ConfirmMessageView dialogView = new ConfirmMessageView(this);
            // Reads data without a null check; checkForceUpdate always passes a Bundle for this
            // tag.
            final String message = data.getString("dialog_message", "");
            final String apkUpdateUrl = data.getString("apk_update_url", "");
            dialogView.setMessage(message);
            dialogView.setConfirmText(R.string.update);
            dialogView.setCancelText(R.string.exit);
            dialogView.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("force_update_apk_dialog_tag");
                    clearInstance();
                }
            });
            dialogView.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the browser leaves the dialog in place, so it is still shown when
                    // the user returns.
                    AppInstaller.openInBrowser(HomeActivity.this, apkUpdateUrl);
                }
            });
            view = dialogView;
        } else if ("update_apk_dialog_tag".equals(tag)) {
            ConfirmMessageView dialogView = new ConfirmMessageView(this);
            // Tolerates null data, which then leaves the confirm tag null and makes
            // updateConfirmListener a no-op.
            String message = data != null ? data.getString("dialog_message", "") : "";
            dialogView.setMessage(message);
            dialogView.setConfirmTag(data);
            dialogView.setCancelClickListener(updateCancelListener);
            dialogView.setConfirmText(R.string.update);
            dialogView.setConfirmClickListener(updateConfirmListener);
            view = dialogView;
        } else if("SERVER_MAINTENANCE_ANNOUNCEMENT".equals(tag)){
            ConfirmMessageView dialogView = new ConfirmMessageView(this);
            // Has no default, but checkServerMaintenance only shows this dialog with a non-empty
            // message.
            String message = data.getString("dialog_message");
            dialogView.setMessage(message);
            dialogView.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("SERVER_MAINTENANCE_ANNOUNCEMENT");
                }
            });
            // Leaves a single acknowledge button that only dismisses.
            dialogView.setCancelViewVisible(false);
            view = dialogView;
        } else {
            view = super.createDialogView(tag, data);
        }
        return view;
    }

    /**
     * Branches on data.code and then passes the response to the base class. The two returns in the
     * home dialog branch leave before super.onWebResponse runs.
     */
    @Override
    protected void onWebResponse(ResponseData data) {
        int type = data.code;
        if (type == ErrorCodes.HOME_DIALOG) {
            if (data.data != null) {
                HomeDialogResult dialogResult = (HomeDialogResult) data.data;
                if ("success".equals(dialogResult.status) && dialogResult.dialog != null) {
                    final HomeDialogResult.DialogResult dialog = dialogResult.dialog;
                    Calendar calendar = Calendar.getInstance();
                    // Day of year is the unit for the once-a-day rule: a dialog stored with
                    // shownToday 120 is skipped while today is also day 120 and allowed on day
                    // 121.
                    int currentDay = calendar.get(Calendar.DAY_OF_YEAR);

                    int shownTotalCount = 0;
                    HomeDialogResult.DialogResult foundDialog;
                    ArrayList<HomeDialogResult.DialogResult> dialogs = PrefsHelper.getHomeDialogs(this);
                    if (dialogs != null && dialogs.size() > 0) {
                        boolean found = false;
                        for (HomeDialogResult.DialogResult resultDialog : dialogs) {
                            // Stored records are matched to the incoming dialog by subId, and the
                            // first match is used.
                            found = resultDialog.subId == dialog.subId;
                            if (found) {
                                foundDialog = resultDialog;
                                // count caps total showings: with count 3, a stored shownTotal of
                                // 3 stops the dialog for good.
                                if (foundDialog.shownTotal >= dialog.count) {
                                    return;
                                }

                                if (foundDialog.isIntervalOneDay() && currentDay == foundDialog.shownToday) {
                                    return;
                                }

                                // Carries the stored total forward; an unseen dialog starts from
                                // 0.
                                shownTotalCount = foundDialog.shownTotal;
                                break;
                            }
                        }
                    }

                    // endTime is compared in seconds since the epoch. An expired dialog is neither
                    // recorded nor shown.
                    long currentTime = System.currentTimeMillis() / 1000;
                    if (dialog.endTime > currentTime) {
                        // For example, a dialog shown once before becomes shownTotal 2 with
                        // shownToday set to today.
                        shownTotalCount++;
                        dialog.shownTotal = shownTotalCount;
                        dialog.shownToday = currentDay;

                        // The record is saved before the image loads, so a showing counts even
                        // when the image fails and nothing appears.
                        PrefsHelper.addHomeDialog(this, dialog, dialogs);

                        ImageLoader.loadAsync(dialog.imageUrl, new ImageLoader.ImageCallback() {
                            @Override
                            public void onLoaded(String url, Bitmap bitmap) {
                                // A failed image load shows nothing.
                                if (bitmap != null) {
                                    showHomeDialog(dialog, bitmap);
                                }
                            }
                        });
                    }
                }
            }
        } else if (type == ErrorCodes.MANGA_MESSAGE) {
            if (data.data != null) {
                MangaMessageResult mangaMessageResult = (MangaMessageResult) data.data;
                MangaMessageResult.MangaMessageItemResult[] messages = mangaMessageResult.messages;
                if (messages != null && messages.length > 0) {
                    // A non-empty list is stored along with the result's description, while an
                    // empty or missing list clears the stored messages.
                    MangaMessageStore.saveMessages(this, mangaMessageResult.description, messages);
                } else {
                    MangaMessageStore.clearMessages();
                }
            }
        } else if (ErrorCodes.VERSION == type) {
            if (data.data != null) {
                VersionResult versionResult = (VersionResult) data.data;
                // Offers the optional update dialog; the Bundle keys match those read by
                // createDialogView and updateConfirmListener.
                if (AppInstaller.needsUpdate(this, SdkConfig.packageName, versionResult.versionCode)) {
                    Bundle bundle = new Bundle(2);
                    bundle.putString("apk_update_url", versionResult.downloadUrl);
                    bundle.putString("dialog_message", versionResult.whatsNew);
                    showDialogWithBundle("update_apk_dialog_tag", bundle);
                }
            }
        } else if (ErrorCodes.NOTICE == type) {
            if (data.data != null) {
                NoticeResult noticeResult = (NoticeResult) data.data;
                NoticeResult.NoticeItem[] notices = noticeResult.notices;
                // An empty notice list leaves the stored notices untouched, unlike manga messages,
                // which are cleared.
                if (notices != null && notices.length > 0) {
                    SystemMessageProvider.saveNotices(notices);
                }
            }
        }else if(ErrorCodes.COMIC_DETAIL == type){
            // The progress dialog is dismissed whether or not a detail arrived.
            dismissProgressDialog();
            if(data.data != null){
                ComicDetailResult cResult = (ComicDetailResult) data.data;
                ComicDetailResult.ComicDetail detail = cResult.detail;
                if(detail!=null){
                    openDetail(detail.comicId);
                }
            }
        }
        super.onWebResponse(data);
    }

    private void handlePushIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra("push_message_url");
            // A push URL and a favorite-notification tag are handled independently, so one intent
            // can trigger both.
            if (!TextUtils.isEmpty(url)) {
                openPushUrl(url);
            }
            int favoriteTag = intent.getIntExtra("favorite_comic_notify_tag", -1);
            if (favoriteTag > -1) {
                Intent favoriteIntent = new Intent(HomeActivity.this, BookCaseActivity.class);
                favoriteIntent.putExtra("type", BookCaseActivity.TYPE_FAVORITE);
                // CLEAR_TASK with NEW_TASK clears the existing task before BookCaseActivity
                // starts, which removes this home activity from it.
                favoriteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(favoriteIntent);
                ComicLog.logSilent(TAG,"initData: favoriteTag = " +favoriteTag);
            }
        }
    }

    private void initViews() {
        categoryIcon = findViewById(R.id.iv_category);
        categoryIcon.setOnClickListener(categoryClickListener);
        loadingView = findViewById(R.id.home_loading);
        errorView = findViewById(R.id.home_error);
        errorView.setOnClickListener(retryClickListener);
        pushMessageView = findViewById(R.id.push_message_view);

        tabLayout = findViewById(R.id.home_fiction_tab);
        viewPager = findViewById(R.id.home_view_pager);
        categoryAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(categoryAdapter);
        // Keeps up to four pages on each side of the current one alive, so nearby category
        // fragments are not recreated while swiping.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(pageChangeListener);

        searchIcon = findViewById(R.id.iv_search);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewSearchActivity.Companion.start(HomeActivity.this, null);
            }
        });

        View topBarView = findViewById(R.id.home_top_bar_view);
        // Before KitKat the top bar gets no top margin. Later versions offset it by the status bar
        // height so it starts below the status bar, and a reported height of 0 keeps the layout's
        // own margin.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            RelativeLayout.LayoutParams topLayoutParams = (RelativeLayout.LayoutParams) topBarView.getLayoutParams();
            topLayoutParams.topMargin = 0;
        } else {
            int topH = ImmersionBar.getStatusBarHeight(HomeActivity.this);
            if (topH > 0) {
                RelativeLayout.LayoutParams topLayoutParams = (RelativeLayout.LayoutParams) topBarView.getLayoutParams();
                topLayoutParams.topMargin = topH;
            }
        }

    }

    private void handleNewUserRecommend() {
        Intent intent = getIntent();
        // Acts only when the launching intent's type is new_user_recommend_type and it carries a
        // detail_id other than -1.
        String type = intent.getType();
        int id = intent.getIntExtra("detail_id", -1);
        if(type==null){
            return ;
        }
        if(type.equals("new_user_recommend_type")){
            if(id != -1){
                openRecommendDetail(id);
            }
        }
    }

    private void openRecommendDetail(int workId) {

        Intent intent = new Intent();
        intent.setClass(this, DetailActivity.class);
        intent.putExtra("detail_id", workId);
        intent.putExtra("is_book", false);
        intent.setType("new_user_recommend_type");
        startActivityForResult(intent, 1000);
        // Applies the right-in and left-out animation pair to the detail screen's entrance.
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    private void openPushUrl(String url) {
        handleUrl(url);
    }

    private void observeTopBarLayout() {
        // 监听布局变化
        getDockBar().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int dockBarHeight = PrefsHelper.getDockBarHeight(getApplication());
                if (dockBarHeight == 0) {
                    AppUtils.saveDockBarHeight(getApplication(), getDockBar().getHeight());
                }
            }
        });
    }

    private void showCategories() {
        hideLoading();
        int defaultSelectedPos = getDefaultTabPosition();
        ComicLog.logSilent(TAG, "showCategory: defaultSelectedPos = " + defaultSelectedPos);
        // Data is set before setupWithViewPager so the tabs are built from the new titles, and the
        // current item is set afterwards.
        categoryAdapter.setData(categoryResult.items);
        tabLayout.setupWithViewPager(viewPager, true);
        viewPager.setCurrentItem(defaultSelectedPos);

        // The pager starts at position 0, and setCurrentItem(0) there fires no onPageSelected, so
        // the tab report is posted by hand; the removal keeps it from running twice.
        if (defaultSelectedPos == 0) {
            handler.removeCallbacks(uploadPageRunnable);
            handler.postDelayed(uploadPageRunnable, 2000L);
        }
    }

    /**
     * Also resets selectedCategoryId to the saved id. If saved id 7 sits at index 3, it returns 3.
     * With no match it returns 0 or 1 by AppUtils.isEnabled(), and the saved id, possibly -1,
     * stays selected until a page change updates it.
     */
    private int getDefaultTabPosition() {
        selectedCategoryId = sHomeCategoryId;
        ComicLog.logSilent(TAG, "checkTabSelectedPos: sHomeCategoryId = " + sHomeCategoryId);
        if (categoryResult.items != null) {
            int len = categoryResult.items.length;
            for (int i = 0; i < len; i++) {
                if (categoryResult.items[i].categoryId == selectedCategoryId) {
                    return i;
                }
            }
        }

        return AppUtils.isEnabled() ? 0 : 1;
    }

    private void hideLoading() {
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    private void showError() {
        categoryIcon.setVisibility(View.GONE);
        searchIcon.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    private void checkForceUpdate() {
        if (isFirstRequest) {
            HttpApi.fetchForceVersion(new ResultListener() {
                @Override
                public void onResult(ResponseData data) {
                    // A response that arrives while finishing is dropped without clearing
                    // isFirstRequest.
                    if (isFinishing()) {
                        return;
                    }
                    isFirstRequest = false;
                    boolean requestVersion = true;
                    if (data.data != null) {
                        ForceVersionResult result = (ForceVersionResult) data.data;
                        if (result.isSuccess() && AppInstaller.needsUpdate(HomeActivity.this, SdkConfig.packageName, result.mVersionCode)) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString("apk_update_url", result.mDownloadUrl);
                            bundle.putString("dialog_message", result.mWhatIsNew);
                            // Showing the forced dialog turns off the ordinary version request
                            // below, so the two update dialogs are not offered together.
                            showDialogWithBundle("force_update_apk_dialog_tag", bundle);
                            requestVersion = false;
                        }
                    }

                    if (requestVersion) {
                        WindowHelper.initActivity(HomeActivity.this);
                        HttpApi.fetchVersion(taskCallback);
                    }
                }
            });
        }
    }

    private void loadHomeCategories() {
        showLoading();
        // The previous result is overwritten, with null when nothing is returned at once; until a
        // result arrives through getHomeCategoryResult, onPageSelected ignores selections.
        categoryResult = HttpApi.fetchHomeCategories(eventBus);
        if (categoryResult != null) {
            showCategories();
        }
    }

    private void loadSystemData() {
        // Passes the latest stored message id along with the notice request.
        HttpApi.fetchNotice(SystemMessageProvider.getLatestMessageId(), taskCallback);
        HttpApi.fetchMangaMessages(MangaMessageStore.loginStatus(), taskCallback);
    }
    private void checkServerMaintenance(){
        // ComicApps.isAdEnabled is set to false after one configuration is received, so later
        // calls, including those from new instances, skip the request.
        if(ComicApps.isAdEnabled){
            HttpApi.fetchConfiguration(new ResultListener() {
                @Override
                public void onResult(ResponseData result) {
                    Object ob = result.data;

                    if(ob instanceof ApiConfiguration){
                        ComicApps.isAdEnabled = false;
                        ApiConfiguration configuration = (ApiConfiguration)ob;

                        AppDataCache.setApiConfiguration(configuration);

                        if(!TextUtils.isEmpty(configuration.serverMaintenanceAnnouncement)){
                            Bundle bundle =new Bundle();
                            String message = configuration.serverMaintenanceAnnouncement;
                            bundle.putString("dialog_message",message);
                            showDialogWithBundle("SERVER_MAINTENANCE_ANNOUNCEMENT",bundle);
                        }
                    }
                }
            });
        }
    }

    private void syncUserInfoOnStart() {
        boolean firstLaunch = ComicApps.isFirstLaunch;
        if (firstLaunch) {
            // Flips the static flag before requesting, so only the first onStart after launch
            // fetches the home dialog.
            ComicApps.isFirstLaunch = !firstLaunch;
            HttpApi.fetchHomeDialog(taskCallback);
        }
    }
}
