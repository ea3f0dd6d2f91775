/*
 * Screen that sends an activation email to an address the user types, prefilled from the session.
 * A click validates the address and opens a confirm dialog built in createDialogViewByTag.
 * Confirming calls PassportApi.activateEmail with the activity's eventBus and shows a progress
 * dialog. The reply arrives on the main thread as an ActivateEmailResult or RequestError event;
 * both close the progress dialog, and success locks the button for a 30-second countdown. Events
 * are handled only between registerEventBus in onCreate and unregisterEventBus in onDestroy.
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
import com.sysato.comic.layouts.dialog.ConfirmMessageView;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.models.ActivateEmailResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.bravovio.web.RequestError;

import app.selection.AppUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AuthenticateEmailActivity extends DarkTitleBarActivity {

    private EditText emailInput;
    private TextView sendEmailButton;
    /**
     * The address is captured at click time, and both the confirm message and the API call read
     * this copy. Text edited while the dialog is open is therefore not sent.
     */
    private String emailAddress;

    private void initViews() {
        sendEmailButton = findViewById(R.id.send_email);

        View authenticateView = findViewById(R.id.authenticate_email);

        TextView title = authenticateView.findViewById(R.id.item_title);
        title.setText(R.string.email);

        emailInput = authenticateView.findViewById(R.id.item_input);
        emailInput.setHint(R.string.input_available_email_hint);
        emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_CLASS_TEXT);
        emailInput.setText(UserSession.getInstance().email);

        TextView attentionOne = findViewById(R.id.attention_one);
        // The notice text embeds the current toolbar title, which initTitle chose.
        attentionOne.setText(getString(R.string.matters_needing_attention_one, toolbar.getTitle()));

        sendEmailButton.setOnClickListener(sendEmailClickListener);
    }

    private void initTitle() {
        // The wording depends on whether the session already has an email: "authenticate" if it
        // does, "bind" if not.
        if (UserSession.hasEmail()) {
            setTitleRes(R.string.authenticate_email);
        } else {
            setTitleRes(R.string.bind_email);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivateEmail(ActivateEmailResult result) {
        dismissProgressDialog();
        if (result != null) {
            // On success the button is greyed and made unclickable until resendTimer finishes. The
            // toast shows result.expire passed through AppUtils.secondsToHours.
            if (result.isSuccess()) {
                sendEmailButton.setTextColor(getResources().getColor(R.color.gray_text_color));
                sendEmailButton.setClickable(false);
                resendTimer.start();
                Toast.makeText(this, getString(R.string.send_email_success_activate_email,
                        AppUtils.secondsToHours(result.expire)), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
            }
        } else {
            // A null result gets the same failure toast as a request error.
            Toast.makeText(this, R.string.send_email_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitle();
        setContentView(R.layout.activity_authenticate_email);
        initViews();
        registerEventBus();
        getLifecycle().addObserver(new PageObserver(this,"34"));
    }

    @Override
    protected void onDestroy() {
        unregisterEventBus();
        super.onDestroy();
        // Cancelling stops pending ticks and onFinish from changing the button after teardown.
        resendTimer.cancel();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(RequestError error) {
        dismissProgressDialog();
        Toast.makeText(this, R.string.send_email_failed, Toast.LENGTH_LONG).show();
    }

    private View.OnClickListener sendEmailClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            emailAddress = emailInput.getText().toString();
            if (TextUtils.isEmpty(emailAddress)) {
                Toast.makeText(AuthenticateEmailActivity.this, R.string.email_is_not_empty,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (!AppUtils.isValidEmail(emailAddress)) {
                Toast.makeText(AuthenticateEmailActivity.this, R.string.email_is_error,
                        Toast.LENGTH_LONG).show();
                return;
            }

            showDialog("authenticate_email_confirm");
        }
    };

    /**
     * Counts 30000 ms in 1000 ms ticks, and each tick shows whole seconds by integer division:
     * 29500 ms remaining shows 29. onFinish restores the label, green colour and clickability.
     */
    private CountDownTimer resendTimer = new CountDownTimer(30000L, 1000L) {

        @Override
        public void onFinish() {
            sendEmailButton.setText(getString(R.string.send_email));
            sendEmailButton.setTextColor(getResources().getColor(R.color.manka_green));
            sendEmailButton.setClickable(true);
        }

        @Override
        public void onTick(long timeUntilFinish) {
            sendEmailButton.setText(getString(R.string.has_been_send_email,
                    String.valueOf(timeUntilFinish / 1000L)));
        }
    };

    @Override
    protected View createDialogViewByTag(String tag) {
        if ("authenticate_email_confirm".equals(tag)) {
            ConfirmMessageView confirmMessageView = new ConfirmMessageView(this);
            confirmMessageView.setMessage(getString(R.string.authenticate_email_hint,
                    emailAddress));
            confirmMessageView.setConfirmText(R.string.dialog_ok);
            confirmMessageView.setConfirmClickListener(confirmClickListener);
            confirmMessageView.setCancelText(R.string.dialog_cancel);
            confirmMessageView.setCancelClickListener(cancelClickListener);
            return confirmMessageView;
        }
        return super.createDialogViewByTag(tag);
    }

    /**
     * The progress dialog opened here is closed by onActivateEmail or onError, whichever event
     * arrives.
     */
    private android.view.View.OnClickListener confirmClickListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissDialog("authenticate_email_confirm");
            PassportApi.activateEmail(emailAddress, eventBus);
            showDialogById(1016);
        }
    };
    private android.view.View.OnClickListener cancelClickListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissDialog("authenticate_email_confirm");
        }
    };
}
