/*
 * RouteCallback that drives the single ProgressDialogFragment kept under
 * ProgressDialogFragment.TAG on an AppCompatActivity. onStart dismisses that dialog if it is
 * showing. onFinish shows it with the loading message and makes it not cancelable. Other contexts
 * are ignored, since they have no support fragment manager.
 */
package app.uri;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.book.fiction.R;

import app.ui.progress.ProgressDialogFragment;
import app.melsano.RouteCallback;

/**
 * LoadingCallback 路由处理loading框的显示与隐藏
 *
 */
public class LoadingHandler implements RouteCallback {
    @Override
    public void onStart(Context context, Bundle params) {
        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;

            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            ProgressDialogFragment fragment = (ProgressDialogFragment) fragmentManager.findFragmentByTag(ProgressDialogFragment.TAG);
            if (fragment != null && fragment.isAdded()) {
                fragment.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onFinish(Context context, Bundle params) {
        if (context instanceof AppCompatActivity ) {
            AppCompatActivity activity = (AppCompatActivity) context;
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            ProgressDialogFragment fragment = (ProgressDialogFragment) fragmentManager.findFragmentByTag(ProgressDialogFragment.TAG);
            // Reusing the tagged fragment keeps one dialog under TAG.
            if (fragment == null) {
                fragment = new ProgressDialogFragment();
            }
            fragment.setMessage(R.string.community_loading_action);
            fragment.setCancelable(false);
            // When the fragment is already added and the activity is not finishing, this dismisses
            // it. In every other case it is added under TAG, with state loss allowed so that a
            // commit after state saving does not throw.
            if (fragment.isAdded() && !activity.isFinishing()) {
                fragment.dismissAllowingStateLoss();
            } else {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(fragment, ProgressDialogFragment.TAG);
                transaction.commitAllowingStateLoss();
            }
        }
    }
}
