/*
 * Base activity that gives subclasses a main-thread Handler, short toasts, and dialog fragments
 * addressed by integer request codes. Subclasses supply fragments through createFragment and
 * adjust them through prepareFragment. showFragmentWithArgs finds a fragment under the request
 * code's tag or asks for a new one, then prepares and adds it. One progress dialog is kept under a
 * fixed tag so it can be dismissed later. Fragment transactions are committed allowing state loss,
 * and IllegalStateException from the fragment manager is ignored.
 */
package app.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.SoftReference;

/**
 * BaseActivity
 *
 */

public class BaseActivity extends AppCompatActivity {

    /**
     * Posts onto the main looper, so onHandleMessage runs on the UI thread. Once the activity has
     * been reclaimed, the soft reference yields null and the message is dropped.
     */
    protected static class SoftHandler extends Handler {
        private SoftReference<BaseActivity> activityRef;

        SoftHandler(BaseActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new SoftReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = activityRef.get();
            if (activity != null) {
                activity.onHandleMessage(msg);
            }
        }
    }

    /**
     * Assigned in onCreate, so it is null before that call.
     */
    protected SoftHandler handler;

    protected void onHandleMessage(Message msg) {
    }

    /**
     * Called just before the fragment is added, for reused and newly created fragments alike, with
     * the args given to showFragmentWithArgs.
     */
    protected void prepareFragment(int requestCode, DialogFragment fragment, Bundle args) {
    }

    /**
     * Returning null makes showFragmentWithArgs and showProgressDialog do nothing.
     * showProgressDialog passes its message resource as the request code and null args.
     */
    protected DialogFragment createFragment(int requestCode, Bundle args) {
        return null;
    }

    public DialogFragment createDialog(int requestCode, int positiveText, boolean extraFlag, DialogInterface.OnDismissListener dismssListener) {
        return null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new SoftHandler(this);
    }

    public void showToast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showToastText(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showFragment(int requestCode) {
        showFragmentWithArgs(requestCode, null);
    }

    public void showFragmentWithArgs(int requestCode, Bundle args) {
        if (isFinishing()) {
            return;
        }

        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The tag is the request code in decimal, so code 42 is looked up and added as "42".
            // At most one fragment per code is found, and whatever sits under that tag is cast to
            // DialogFragment.
            DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag(String.valueOf(requestCode));

            if (fragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // An added fragment is removed and re-added in the same transaction, so
                // prepareFragment's changes apply before it is attached again.
                if (fragment.isAdded()) {
                    transaction.remove(fragment);
                }
                prepareFragment(requestCode, fragment, args);
                transaction.add(fragment, String.valueOf(requestCode));
                transaction.commitAllowingStateLoss();
            } else {
                fragment = createFragment(requestCode, args);
                if (fragment != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    if (fragment.isAdded()) {
                        transaction.remove(fragment);
                    }
                    prepareFragment(requestCode, fragment, args);
                    transaction.add(fragment, String.valueOf(requestCode));
                    transaction.commitAllowingStateLoss();
                }
            }
        } catch (IllegalStateException e) {
            // eat exception
        }
    }

    public void showProgressDialog(int message) {
        if (isFinishing()) {
            return;
        }

        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The fragment is stored under "PROGRESS_DIALOG_TAG" rather than under its code, so
            // dismissProgressDialog finds it whatever message was used. prepareFragment is not
            // called here.
            Fragment dialogFragment = createFragment(message, null);
            if (dialogFragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (dialogFragment.isAdded()) {
                    transaction.remove(dialogFragment);
                }
                transaction.add(dialogFragment, "PROGRESS_DIALOG_TAG");
                transaction.commitAllowingStateLoss();
                // Runs the add at once, so a dismissProgressDialog call made right after this one
                // already finds the fragment.
                fragmentManager.executePendingTransactions();
            }
        } catch (IllegalStateException e) {
            // eat exception
        }
    }

    public void dismissProgressDialog() {
        if (isFinishing()) {
            return;
        }

        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag("PROGRESS_DIALOG_TAG");
            if (fragment != null && fragment.isAdded()) {
                fragment.dismissAllowingStateLoss();
            }
        } catch (IllegalStateException e) {
            // eat exception
        }
    }

    public void register(EventBus eventBus) {
        eventBus.register(this);
    }

    public void unregister(EventBus eventBus) {
        try {
            // Any exception is ignored, so calling this without a prior register raises nothing.
            eventBus.unregister(this);
        } catch (Exception e) {
            // eat exception
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (intent == null) {
            return;
        }

        // The request code also travels as the int extra "EXTRA_REQUEST_CODE", so the started
        // activity can read it. A null intent returns early and starts nothing.
        intent.putExtra("EXTRA_REQUEST_CODE", requestCode);
        super.startActivityForResult(intent, requestCode);
    }
}
