package app.pay.google;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.sysato.comic.models.UserSession;

/**
 * Opens the wallet for a Google Play recharge: billing.PayGoogleActivity on the payment page, for a result
 * (1005 with "pay_success") under request code {@link #REQUEST_PAY}, which the callers read. The caller's page id
 * and title go with it ("page_id", "title_res"); the wallet reads no title of its own, so the title is set on it
 * as it is created.
 */
public final class PayGoogleLauncher {
    public static final int REQUEST_PAY = 1000;
    private static final String PAY_ACTIVITY = "com.sysato.comic.billing.PayGoogleActivity";
    private static final String PAY_PAGE = "https://www.pay-portal.example/website/payment/index";

    private static Application titledApp;
    private static final Application.ActivityLifecycleCallbacks TITLE = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity created, Bundle savedInstanceState) {
            int titleRes = created.getIntent() != null ? created.getIntent().getIntExtra("title_res", 0) : 0;
            if (PAY_ACTIVITY.equals(created.getClass().getName()) && titleRes != 0) {
                created.setTitle(titleRes);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private PayGoogleLauncher() {
    }

    /** pageId names the wallet page the caller came from; titleRes its title. */
    public static void openPayPage(Activity activity, int pageId, int titleRes, int productId, String source) {
        Intent intent = new Intent().setClassName(activity, PAY_ACTIVITY);
        intent.putExtra("user_token", UserSession.getInstance().accessToken);
        intent.putExtra("web_view_url", PAY_PAGE);
        intent.putExtra("type", productId);
        intent.putExtra("source", source);
        intent.putExtra("page_id", pageId);
        intent.putExtra("title_res", titleRes);
        if (titledApp != activity.getApplication()) {
            titledApp = activity.getApplication();
            titledApp.registerActivityLifecycleCallbacks(TITLE);
        }
        activity.startActivityForResult(intent, REQUEST_PAY);
    }
}
