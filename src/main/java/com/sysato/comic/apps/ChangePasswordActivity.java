/*
 * Screen where the user enters and confirms a new password. The commit button hides the keyboard,
 * validates both fields, then shows a progress dialog and calls PassportApi.changePassword with
 * the activity's eventBus. The outcome returns on the main thread as a PostResult or RequestError
 * event. Both events dismiss the dialog, and only a successful PostResult closes the screen.
 */
package com.sysato.comic.apps;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.book.fiction.R;
import com.sysato.comic.activity.DarkTitleBarActivity;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.bravovio.web.RequestError;

import app.selection.AppUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChangePasswordActivity extends DarkTitleBarActivity {

    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private TextView commitButton;

    /**
     * Checks run in order and stop at the first failure, each with its own toast: empty new
     * password, fewer than 6 characters, then mismatch. For example, "abc12" fails on length even
     * if the confirmation matches, while "abc123" against "abc124" passes length and fails the
     * match. An empty confirmation is not checked on its own; it simply fails equals.
     */
    private boolean validatePasswords(String pwd1, String pwd2) {
        if (TextUtils.isEmpty(pwd1)) {
            Toast.makeText(this, R.string.change_password_no_new_pwd_text, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        if (pwd1.length() < 6) {
            Toast.makeText(this, R.string.register_pwd_length_error_text, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        if (!pwd1.equals(pwd2)) {
            Toast.makeText(this, R.string.change_password_confirm_pwd_error_text,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void initViews() {
        commitButton = findViewById(R.id.change_pwd_commit);

        View newPassword = findViewById(R.id.change_pwd_new_pwd);
        TextView title = newPassword.findViewById(R.id.item_title);
        title.setText(R.string.change_password_new_pwd);
        newPasswordInput = newPassword.findViewById(R.id.item_input);
        newPasswordInput.setHint(R.string.change_password_new_pwd_hint);

        View confirmPassword = findViewById(R.id.change_pwd_confirm_pwd);
        // Both rows reuse the same item_title and item_input ids, so the title variable is rebound
        // to the second row's view.
        title = confirmPassword.findViewById(R.id.item_title);
        title.setText(R.string.change_password_confirm_pwd);
        confirmPasswordInput = confirmPassword.findViewById(R.id.item_input);
        confirmPasswordInput.setHint(R.string.change_password_confirm_pwd_hint);

        commitButton.setOnClickListener(commitClickListener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangePwdError(RequestError error) {
        dismissProgressDialog();
        Toast.makeText(this, R.string.change_password_error_text, Toast.LENGTH_LONG).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangePwdResult(PostResult result) {
        dismissProgressDialog();
        // A null result gets the same generic failure toast as a request error. A non-success
        // result shows the server's message and leaves the screen open.
        if (result != null) {
            if (result.isSuccess()) {
                Toast.makeText(this, R.string.change_password_success_text, Toast.LENGTH_LONG)
                        .show();
                finish();
            } else {
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.change_password_error_text, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.settings_change_password);
        setContentView(R.layout.activity_change_password);
        initViews();
        registerEventBus();
        getLifecycle().addObserver(new PageObserver(this,"30"));
    }

    @Override
    protected void onDestroy() {
        unregisterEventBus();
        super.onDestroy();
    }

    private View.OnClickListener commitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AppUtils.hideKeyboard(ChangePasswordActivity.this, v);

            String newPassword = newPasswordInput.getText().toString();
            String confirmPassword = confirmPasswordInput.getText().toString();
            if (validatePasswords(newPassword, confirmPassword)) {
                // The dialog is shown before the request is sent, so whichever handler receives
                // the reply has a dialog to dismiss.
                showDialogById(1016);
                PassportApi.changePassword(newPassword, eventBus);
            }
        }
    };
}
