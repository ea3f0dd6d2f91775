/*
 * Base for the module's fragments: it stores the host Activity on attach, passes it to the
 * onAttachContext and onDetachContext hooks, calls the subclass's bindViews once the activity is
 * created and releaseResources on pause. Dialogs are built by the subclass's createDialogFragment
 * and committed at once by showDialog, while dismissProgressDialog closes whatever dialogFragment
 * holds. Because bindViews runs in onActivityCreated, which comes after onCreateView, subclasses
 * can look up views in the root they returned there. Helpers register the fragment on a given
 * EventBus, and WeakHandler passes messages to handleMessage2 only while the fragment is still
 * added.
 */
package com.sysato.community.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;

/**
 * 基础Fragment类
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Set in onAttach and null before it; showToast uses it directly and getBaseActivity casts it,
     * so showDialog needs an AppCompatActivity host.
     */
    private Activity activity;
    /**
     * The base class never assigns this; a subclass stores its current dialog here so that
     * dismissProgressDialog can close it.
     */
    protected DialogFragment dialogFragment;

    public BaseFragment() {
        new WeakHandler(this);
    }

    /**
     * 生命周期函数------------------------------------------------------
     */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored before the hook runs, so onAttachContext and anything it calls can already use
        // getBaseActivity.
        this.activity = activity;
        onAttachContext(this.activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the subclass's root view exists when bindViews looks up its
        // children.
        this.bindViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Subclass cleanup runs before the framework's own pause handling.
        this.releaseResources();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        try {
            // An IllegalArgumentException from the subclass hook is swallowed so that
            // super.onDetach still runs.
            this.onDetachContext(this.activity);
        } catch (IllegalArgumentException e) {
        }
        super.onDetach();
    }


    /**
     * public函数------------------------------------------------------
     */

    /*
     * show dialog
     */
    public void showDialog(int id) {
        // A fragment that is not added has no usable host or fragment manager, so the call does
        // nothing.
        if (!isAdded()) {
            return;
        }
        try {
            FragmentManager fm = getBaseActivity().getSupportFragmentManager();
            // A null result, which the base createDialogFragment always returns, means nothing is
            // shown.
            DialogFragment dialog = createDialogFragment(id);
            if (dialog != null) {
                FragmentTransaction ft = fm.beginTransaction();
                // An already added instance is removed and added again in the same transaction,
                // under one fixed tag.
                if (dialog.isAdded()) ft.remove(dialog);
                ft.add(dialog, "PROGRESS_DIALOG_TAG");
                // Commits synchronously and does not throw when the host state is already saved.
                ft.commitNowAllowingStateLoss();
            }
        } catch (IllegalStateException e) {
            return;
        }
    }

    /**
     * Hook that maps a dialog id to a dialog; override it, because the default makes showDialog a
     * no-op.
     */
    protected DialogFragment createDialogFragment(int id) {
        return null;
    }

    /*
     * dismiss dialog
     */
    public void dismissProgressDialog() {
        if (!isAdded()) {
            return;
        }

        try {
            if (dialogFragment != null) {
                if (dialogFragment.isAdded()) {
                    // Only dialogs that are currently added are dismissed, and state loss is
                    // allowed so that this works after onSaveInstanceState.
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        } catch (IllegalStateException e) {
            return;
        }
    }

    public void showToast(int resId) {
        // Uses the stored activity, so it must not be called before onAttach.
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * 注册EventBus
     */
    public void registerEventBus(EventBus eventBus) {
        // Subscriber methods annotated in the subclass receive the events posted on this bus.
        eventBus.register(this);
    }

    /**
     * 解绑EventBus
     */
    public void unregisterEventBus(EventBus eventBus) {
        eventBus.unregister(this);
    }

    /**
     * internal函数------------------------------------------------------
     */

    protected void onAttachContext(Context context) {

    }

    protected void onDetachContext(Context context) {

    }

    protected abstract void bindViews();

    protected abstract void releaseResources();

    /**
     * 获取宿主Activity
     */
    protected AppCompatActivity getBaseActivity() {
        return (AppCompatActivity) activity;
    }

    /**
     * Called by WeakHandler on the handler's thread, and only while the fragment is added.
     */
    protected void handleMessage2(Message msg) {

    }


    /**
     * inner classes------------------------------------------------------
     */

    protected static class WeakHandler extends Handler {

        /**
         * A weak reference, so a pending message does not keep the fragment alive.
         */
        private WeakReference<BaseFragment> fragmentRef;

        public WeakHandler(BaseFragment f) {
            fragmentRef = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseFragment fragment = fragmentRef.get();
            // Messages are dropped once the fragment is collected or no longer added.
            if (fragment != null && fragment.isAdded()) {
                fragment.handleMessage2(msg);
            }
        }
    }

}
