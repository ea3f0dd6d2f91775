/*
 * Wallet screen whose list items open purchase or VIP web pages, the record list or the login
 * screen, and which reports back whether a payment succeeded. A payment page's result sets
 * paySuccess, and leaving through the back key or the close listener returns that flag to the
 * caller under result code 1011.
 */
package com.sysato.comic.apps;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.sysato.comic.R;
import com.sysato.comic.activity.BaseActivity;
import com.sysato.comic.layouts.person.PersonWalletView;
import com.sysato.comic.models.UserInfo;
import com.sysato.comic.utils.Utils;
import com.sysato.comic.web.browser.WebBrowser;

public class MyWalletActivity extends BaseActivity {
    private PersonWalletView walletView;
    /**
     * Stays false until a result with request code 1000 and result code 1005 carries a pay_success
     * extra while the user is logged in.
     */
    private boolean paySuccess = false;

    public void initWalletView() {
        walletView = (PersonWalletView) findViewById(R.id.person_wallet_view);
        walletView.setItemClickListener(walletItemListener);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request or result code leaves paySuccess unchanged.
        if (requestCode == 1000 && resultCode == 1005){
            // An empty token or missing data also keeps the previous value.
            if (!TextUtils.isEmpty(UserInfo.getNewInstance().token) && data != null) {
                paySuccess = data.getBooleanExtra("pay_success", false);
            }

        }
    }

    private PersonWalletView.OnItemClickListener walletItemListener = new PersonWalletView.OnItemClickListener() {
        @Override
        public void onItemClick(int type) {
            // Types 0 and 2 open web purchase pages with their own titles, 1 goes through
            // openVipOrLogin and 3 opens RecordActivity; any other value does nothing.
            switch (type) {
                case 0:
                    WebBrowser.open(MyWalletActivity.this, "https://comic.example/web/ricePurchase?flag=active", R.string.pay_title_text);
                    break;
                case 1:
                    openVipOrLogin();
                    break;
                case 2:
                    WebBrowser.open(MyWalletActivity.this, "https://comic.example/web/monthCardPurchase?flag=active", R.string.pay_month_card_title_text);
                    break;
                case 3:
                    Utils.startActivity(MyWalletActivity.this, RecordActivity.class);
                    break;
                default:
                    break;
            }
        }
    };

    private void openVipOrLogin() {
        // A non-empty token counts as logged in; otherwise the login screen opens instead of the
        // VIP page.
        if (!TextUtils.isEmpty(UserInfo.getNewInstance().token)) {
            WebBrowser.open(MyWalletActivity.this, "https://comic.example/web/vip", R.string.vip_title);
        } else {
            Utils.startActivity(this, LoginActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.person_my_wallet_text);
        setContentView(R.layout.activity_my_wallet);
        initWalletView();
    }

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finishWithResult();
        }
    };

    private void finishWithResult(){
        Intent intent = new Intent();
        // The extra carries paySuccess as last set, or false if no qualifying result arrived.
        intent.putExtra("my_wallet_is_pay_success", paySuccess);
        setResult(1011,intent);
        finishActivity();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's down event is consumed here; its up event and every other key reach
        // the base dispatcher.
        if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            finishWithResult();
            return true;
        }else{
            return super.dispatchKeyEvent(event);
        }
    }
}
