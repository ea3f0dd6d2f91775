/*
 * Hosts a caller-supplied view in a bottom-anchored, full-width dialog. When the dialog is
 * cancelled, it reports the fragment tag to a StringListener. setCustomView must be called before
 * the dialog is created. Without a view, the fragment falls back to the default dialog, and when
 * restored from saved state it dismisses itself. onCreateView can also move the window to an
 * absolute top-left position read from argument keys.
 */
package com.sysato.comic.layouts.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.player.listener.StringListener;

import com.book.fiction.R;
import com.sysato.comic.layouts.reward.RewardSelfView;

/**
 * 增加自定义配置dialog
 */

public class CustomViewDialogFragment extends DialogFragment {
    /**
     * Called with the fragment tag when the dialog is cancelled; while null, nothing is reported.
     */
    private StringListener listener;
    private View customView;

    /**
     * Creates an empty arguments bundle, so onCreateView uses its defaults unless a caller adds
     * the position keys.
     */
    public static CustomViewDialogFragment newInstance() {
        Bundle bundle = new Bundle();
        CustomViewDialogFragment fragment = new CustomViewDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (listener != null) {
                listener.onResult(getTag());
            }
        }
    };

    /**
     * Held in a field only; a fragment recreated by the system has none and closes.
     */
    public void setCustomView(View customView) {
        this.customView = customView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onResult(getTag());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (customView != null) {
            ContentDialog dialog = new ContentDialog(getActivity(), R.style.FastLoginDialogStyle);
            dialog.setOnCancelListener(cancelListener);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The caller's view is attached directly, so it must not already have a parent.
            dialog.setContentView(customView, params);
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            if (null != window) {
                WindowManager.LayoutParams params1 = window.getAttributes();
                params1.gravity = Gravity.BOTTOM;
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                // The width comes from the default display's metrics, so the dialog spans the full
                // display width.
                wm.getDefaultDisplay().getMetrics(dm);
                params1.width = dm.widthPixels;
                params1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params1);
            }
            return dialog;
        } else {
            // A fragment restored by the system has lost the custom view and listener, so it
            // closes rather than show an empty dialog.
            if (savedInstanceState != null) {
                dismissAllowingStateLoss();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * 修改dialog弹出位置
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            // With no arguments bundle at all, a new RewardSelfView is returned as the fragment's
            // view.
            return new RewardSelfView(getActivity());
        }
        // Missing keys read as -1. The window is positioned only when the tag is 100 and y is
        // nonzero. For example, tag 100, x 50 and y 300 put the window's top-left corner at (50,
        // 300) instead of at the bottom.
        int tag = bundle.getInt("self_dialog_tag", -1);
        int y_pos = bundle.getInt("self_dialog_show_y", -1);
        int x_pos = bundle.getInt("self_dialog_show_x", -1);
        // 设置位置
        if (tag == 100 && y_pos != 0) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.LEFT | Gravity.TOP;
            wlp.x = x_pos;
            wlp.y = y_pos;
            window.setAttributes(wlp);
        }
        // Positioning only changes window attributes; the view itself still comes from the default
        // implementation.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void setListener(StringListener listener) {
        this.listener = listener;
    }
}
