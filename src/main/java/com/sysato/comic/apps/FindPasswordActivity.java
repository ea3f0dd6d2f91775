/*
 * Runs the password-recovery screen: the user enters an email address, and a valid one is sent to
 * PassportApi.findPassword with the activity's eventBus. The reply comes back on that bus to
 * onFindPassword (a result object) or onError (a request failure), and both close the progress
 * dialog. On success the send button is disabled and relabeled while a 30-second countdown runs,
 * and the button is re-enabled when it ends. onCreate must register the bus after initViews,
 * because the handlers change sendEmailButton.
 */
package com.sysato.comic.apps;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.book.fiction.R;
import com.sysato.comic.activity.DarkTitleBarActivity;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.ActivateEmailResult;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.bravovio.web.RequestError;

import app.selection.AppUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FindPasswordActivity extends DarkTitleBarActivity {

    private TextView sendEmailButton;
    private EditText emailInput;

    /**
     * Checks run in order: an empty field shows one message, a badly formed address shows another,
     * and only an address that passes both starts a request.
     */
    private View.OnClickListener sendEmailClickListener = v -> {
        String email = emailInput.getText().toString();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(FindPasswordActivity.this
                    , R.string.email_is_not_empty, Toast.LENGTH_LONG).show();
        } else if (!AppUtils.isValidEmail(email)) {
            Toast.makeText(FindPasswordActivity.this
                    , R.string.email_is_error, Toast.LENGTH_LONG).show();
        } else {
            PrefsHelper.hideSoftInput(FindPasswordActivity.this, v);
            // progress dialog shown while the request runs
            showDialogById(1016);
            // The answer arrives asynchronously on eventBus, so the progress dialog stays open
            // until one of the two subscriber methods closes it.
            PassportApi.findPassword(email, eventBus);
        }
    };

    private void initViews() {
        sendEmailButton = (TextView) findViewById(R.id.send_email);

        View findPwdEmailView = findViewById(R.id.find_pwd_email);
        TextView itemTitle = (TextView) findPwdEmailView.findViewById(R.id.item_title);
        itemTitle.setText(R.string.email);
        emailInput = (EditText) findPwdEmailView.findViewById(R.id.item_input);
        emailInput.setHint(R.string.find_password_email_hint);
        // The email variation flag is combined with the text class, so the keyboard is a text
        // keyboard suited to typing email addresses.
        emailInput.setInputType(
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);


        TextView notes_one = (TextView) findViewById(R.id.attention_one);
        notes_one.setText(
                getString(R.string.matters_needing_attention_one, toolbar.getTitle())
        );

        sendEmailButton.setOnClickListener(sendEmailClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.find_password);
        setContentView(R.layout.activity_find_password);
        // setTitleRes must run before this, because initViews puts the toolbar title into the
        // attention note.
        initViews();
        // Registration comes after initViews, because either handler may run as soon as a reply is
        // posted and both use views set up there.
        registerEventBus();
        PageObserver pageObserver = new PageObserver(this, "38");

        getLifecycle().addObserver(pageObserver);
    }

    @Override
    protected void onDestroy() {
        unregisterEventBus();
        super.onDestroy();
        // Cancelling the timer stops onTick and onFinish from updating the button after the
        // activity is gone.
        countDownTimer.cancel();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFindPassword(ActivateEmailResult activateEmailResult) {
        dismissProgressDialog();
        // A null result gets the generic failure toast, while an unsuccessful result shows the
        // server's own message.
        if (activateEmailResult != null) {
            if (activateEmailResult.isSuccess()) {
                showToastText(FindPasswordActivity.this,
                        getString(R.string.send_email_success_change_pwd,
                                AppUtils.secondsToHours(activateEmailResult.expire)));
                sendEmailButton.setText(getString(R.string.has_been_send_email));
                sendEmailButton.setTextColor(getResources().getColor(R.color.gray_text_color));
                sendEmailButton.setClickable(false);
                // The button stays unclickable until onFinish, which blocks repeat requests for 30
                // seconds.
                countDownTimer.start();
            } else {
                showToastText(FindPasswordActivity.this, activateEmailResult.message);
            }
        } else {
            showToast(FindPasswordActivity.this, R.string.send_email_failed);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(RequestError error) {
        // Any request failure closes the dialog and shows the same generic message as a null
        // result.
        dismissProgressDialog();
        Toast.makeText(FindPasswordActivity.this,
                R.string.send_email_failed, Toast.LENGTH_LONG).show();
    }


    /**
     * The timer runs 30 seconds and ticks every 1000 ms. Each tick shows the whole seconds left:
     * 29400 ms / 1000 = 29. The field is set when the activity is constructed, so it is ready
     * before any reply arrives.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(30 * 1000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            sendEmailButton.setText(
                    getString(R.string.has_been_send_email, String.valueOf(millisUntilFinished / 1000))
            );
        }

        @Override
        public void onFinish() {
            // The label, green colour and clickability are restored, so the user can send the
            // email again.
            sendEmailButton.setText(getString(R.string.send_email));
            sendEmailButton.setTextColor(getResources().getColor(R.color.manka_green));
            sendEmailButton.setClickable(true);
        }
    };
}
