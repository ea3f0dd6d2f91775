/*
 * Runs the TV authorization flow with the toolbar hidden: it reads a listener id from the
 * launching intent, shows an AuthorizeConfirmFragment carrying the same id in its arguments, and
 * ends the flow through AuthorizationManager. Key events go first to a handler set through
 * setKeyEventHandler and reach normal dispatch only when it declines them. Back reports a cancel,
 * the cancel menu item reports a failure and finishes, and onDestroy removes the listener so later
 * reports for the id are dropped.
 */
package com.bravovio.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravovio.account.events.KeyEventListener;

/**
 * Authorization screen for TV. The result listener id is passed in the "extra_listener_id" extra;
 * key events can be routed to a {@link KeyEventListener}.
 */
public class QxTvAuthorizeActivity extends AppCompatActivity {

    /**
     * -1 when the extra is missing and 0 without an intent; neither is ever issued by
     * registerCallback.
     */
    private int listenerId;
    /**
     * Optional hook that sees each key event before the activity does; null leaves dispatch
     * unchanged.
     */
    private KeyEventListener keyEventHandler;

    /**
     * Returns the MessageDialogFragment already under its tag or a new one, configured with
     * message, cancelable flag, type and dismiss listener; adding it is left to
     * showDialogIfNeeded.
     */
    private MessageDialogFragment showAuthorizeDialog(int msgType, int msgId,
            boolean cancelable, final DialogInterface.OnDismissListener dismissListener) {

        MessageDialogFragment dialog = (MessageDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(MessageDialogFragment.TAG);
        if (dialog == null) {
            dialog = new MessageDialogFragment();
        }

        dialog.setMessage(msgId);
        dialog.setCancelable(cancelable);
        dialog.onMessageResChanged(msgType);
        dialog.setOnDismissListener2(dismissListener);
        return dialog;
    }

    /**
     * Id 1 is the only one mapped: the authorize message, not cancelable. Any other id gives null.
     */
    private DialogFragment createDialogFragment(int dialogId) {
        switch (dialogId) {
            case 1:
                return showAuthorizeDialog(1,
                        AccountStrings.MESSAGE_AUTHORIZE, false, null);
            default:
                return null;
        }
    }

    /**
     * Does nothing while finishing; dismissAllowingStateLoss avoids an exception once state is
     * saved.
     */
    void dismissDialog() {
        if (isFinishing()) {
            return;
        }

        DialogFragment dialog = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(MessageDialogFragment.TAG);
        if (dialog != null && dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    public void popAllFragments() {
        FragmentManager fm = getSupportFragmentManager();
        // Removes just the most recent back-stack entry, asynchronously.
        fm.popBackStack();
    }

    void showFragment(Fragment f) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(AccountIds.CONTAINER, f);
        // Plain commit with no back-stack entry, so back does not bring the old fragment back.
        ft.commit();
    }

    void showFragmentWithBackStack(Fragment f) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(AccountIds.CONTAINER, f);
        // The back-stack entry lets back reverse this replace.
        ft.addToBackStack(null);
        ft.commit();
    }

    public void setKeyEventHandler(KeyEventListener keyEventHandler) {
        // Replaces any earlier handler; null stops interception.
        this.keyEventHandler = keyEventHandler;
    }

    void showDialogIfNeeded(int dialogId) {
        if (isFinishing()) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // Create the dialog fragment and show it
        final Fragment frag = createDialogFragment(dialogId);
        // Skips a fragment that is already added, so a reused dialog is not added twice.
        if (frag != null && !frag.isAdded()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(frag, MessageDialogFragment.TAG);
            ft.commitAllowingStateLoss();
            // Runs the add now, so the dialog is findable by tag immediately; the commit allows
            // state loss to avoid throwing after state is saved.
            fm.executePendingTransactions();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A true result consumes the event, so neither the activity nor its views receive it;
        // false passes it on.
        if (this.keyEventHandler != null && this.keyEventHandler.onKeyEvent(event)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Reports the cancel first, then lets the default handling pop a fragment or finish.
        AuthorizationManager.cancelCallback(listenerId);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent != null) {
            listenerId = intent.getIntExtra("extra_listener_id", -1);
        }
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AccountLayouts.ACTIVITY_LAYOUT);
        final Toolbar toolbar = (Toolbar) findViewById(AccountIds.TOOLBAR);
        // The toolbar stays in the layout but is hidden, and no action bar is set up.
        toolbar.setVisibility(View.GONE);

        Fragment fragment = new AuthorizeConfirmFragment();
        Bundle args = new Bundle();
        // Passes the id on under the same argument key.
        args.putInt("extra_listener_id", listenerId);
        fragment.setArguments(args);
        showFragment(fragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AccountMenus.RES_ID, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, dropping the listener entry for this id.
        AuthorizationManager.removeCallback(listenerId);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home item is routed through onBackPressed, so it reports a cancel too.
            onBackPressed();

        } else if (id == AccountIds.CANCEL) {
            cancelAndFinish();
        }

        // All items count as handled, even ones neither branch matches.
        return true;
    }

    void cancelAndFinish() {
        // Reports onFailure and finishes; onDestroy removes the listener afterwards.
        AuthorizationManager.finishCallback(listenerId);
        finish();
    }
}
