/*
 * Lets a signed-in user edit their nickname. The screen starts with the nickname passed in the
 * intent. The toolbar menu item trims the text and rejects it if it is empty or if any character
 * fails PrefsHelper.isValidXmlChar; otherwise it sends the name with PassportApi.updateNickname.
 * When onWebResponse gets an UPDATE_PROFILE reply with status "success", it stores the name with
 * PrefsHelper, returns it to the caller under result code 1007 with the "nickname" extra, and
 * closes; other replies show a toast. The newName field carries the submitted text from the click
 * to the reply.
 */
package com.sysato.comic.apps;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.sysato.comic.activity.DarkTitleBarActivity;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.bravovio.web.ResponseData;
import com.book.fiction.R;

import app.config.ErrorCodes;

public class PersonEditNameActivity extends DarkTitleBarActivity {

    private EditText nameInput;
    private String newName;
    private boolean isSubmitting = false;

    /**
     * Every menu click is consumed by returning true. Nothing at all happens when the session has
     * no access token, so a signed-out user gets no message.
     */
    private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (!TextUtils.isEmpty(UserSession.getInstance().accessToken)) {
                // Kept in a field rather than a local because onWebResponse later saves and
                // returns this same value; leading and trailing whitespace is dropped, so "  Ann "
                // is sent as "Ann".
                newName = nameInput.getText().toString().trim();
                if (!TextUtils.isEmpty(newName)) {

                    boolean containsEmoji = false;
                    int len = newName.length();
                    // Checks one UTF-16 char at a time and stops at the first char that fails
                    // isValidXmlChar, so a single bad char rejects the whole name.
                    for (int i = 0; i < len; i++) {
                        char codePoint = newName.charAt(i);
                        if (!PrefsHelper.isValidXmlChar(codePoint)) {
                            containsEmoji = true;
                            break;
                        }
                    }
                    if (!containsEmoji) {
                        showDialogById(1007);
                        PassportApi.updateNickname(newName, taskCallback);
                    } else {
                        Toast.makeText(PersonEditNameActivity.this, R.string.person_name_has_emoji_char, Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    Toast.makeText(PersonEditNameActivity.this, R.string.person_name_can_not_be_empty_text, Toast
                            .LENGTH_SHORT).show();
                }
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.person_user_change_name_text);
        setContentView(R.layout.activity_person_edit_name_view);

        nameInput = (EditText) findViewById(R.id.et_person_user_setting_name);
        // Moves the cursor to the end of the prefilled nickname; a missing extra leaves the field
        // empty with the cursor at 0.
        nameInput.setText(getIntent().getStringExtra("nickname"));
        nameInput.setSelection(nameInput.getText().length());

        toolbar.setOnMenuItemClickListener(menuItemClickListener);

        getLifecycle().addObserver(new PageObserver(this, "33"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_person_edit_name, menu);
        return true;
    }

    @Override
    protected void onWebResponse(ResponseData responseData) {
        // Only UPDATE_PROFILE replies are handled here. A null data payload counts as failure and
        // shows the generic fail text, while a PostResult whose status is not "success" shows the
        // server's message.
        if (ErrorCodes.UPDATE_PROFILE == responseData.code) {
            if (!isSubmitting) {
                if (responseData.data != null) {
                    PostResult postResult = (PostResult) responseData.data;
                    if ("success".equals(postResult.status)) {

                        dismissProgressDialog();
                        Intent intent = new Intent(this, PersonUserSettingActivity.class);
                        intent.putExtra("nickname", newName);
                        PrefsHelper.setNickname(this, newName);
                        // 1007 is the result code that PersonUserSettingActivity checks for its
                        // request 1000 before it reads the "nickname" extra.
                        setResult(1007, intent);
                        exitWithTransition();

                        Toast.makeText(this, R.string.person_update_user_info_success, Toast.LENGTH_SHORT).show();
                    } else {
                        dismissProgressDialog();
                        Toast.makeText(this, postResult.message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    dismissProgressDialog();
                    Toast.makeText(this, R.string.person_update_user_info_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
