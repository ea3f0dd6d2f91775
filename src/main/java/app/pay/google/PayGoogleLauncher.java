package app.pay.google;

import android.app.Activity;
import android.content.Intent;

import com.sysato.comic.models.UserSession;

/**
 * Opens the wallet for a Google Play recharge: billing.PayGoogleActivity on the payment page, for a result
 * (1005 with "pay_success") under request code {@link #REQUEST_PAY}, which the callers read.
 */
public final class PayGoogleLauncher {
    public static final int REQUEST_PAY = 1000;
    private static final String PAY_ACTIVITY = "com.sysato.comic.billing.PayGoogleActivity";
    private static final String PAY_PAGE = "https://www.pay-portal.example/website/payment/index";

    private PayGoogleLauncher() {
    }

    /** pageId names the wallet page the caller came from; titleRes its title. */
    public static void openPayPage(Activity activity, int pageId, int titleRes, int productId, String source) {
        Intent intent = new Intent().setClassName(activity, PAY_ACTIVITY);
        intent.putExtra("user_token", UserSession.getInstance().accessToken);
        intent.putExtra("web_view_url", PAY_PAGE);
        intent.putExtra("type", productId);
        intent.putExtra("source", source);
        activity.startActivityForResult(intent, REQUEST_PAY);
    }
}
