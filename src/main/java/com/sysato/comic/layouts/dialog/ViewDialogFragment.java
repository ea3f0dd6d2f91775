/*
 * Shows a caller-supplied view inside a ContentDialog with the default window placement. The
 * caller creates it with newInstance, passes the view and sets the full-width and outside-touch
 * options before the dialog is built, since onCreateDialog reads them only then. Cancelling passes
 * the fragment's tag to a string callback. Without a content view it falls back to the base dialog
 * and, when restored from saved state, dismisses itself. onCreateView can move the window to an
 * x/y position given in the arguments.
 */
package com.sysato.comic.layouts.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.player.listener.StringListener;
import com.sysato.comic.layouts.reward.RewardSelfView;

public class ViewDialogFragment extends DialogFragment {
    private View contentView;
    private StringListener cancelCallback;
    /**
     * Read only in onCreateDialog, so changing this or canceledOnTouchOutside after the dialog is
     * built leaves that dialog unchanged.
     */
    private boolean fullWidth = false;
    private boolean canceledOnTouchOutside = true;
    /**
     * Passes the fragment's tag to the callback so the receiver can tell which dialog was
     * cancelled.
     */
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (cancelCallback != null) {
                cancelCallback.onResult(getTag());
            }
        }
    };

    public static ViewDialogFragment newInstance() {
        // Always sets an empty bundle, so onCreateView finds arguments and reads the position keys
        // with their -1 defaults.
        Bundle args = new Bundle();
        ViewDialogFragment dialogFragment = new ViewDialogFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    public View getContentView() {
        return contentView;
    }

    public void setContentView(View view) {
        contentView = view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelCallback != null) {
            cancelCallback.onResult(getTag());
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (contentView != null) {
            ContentDialog dialog = new ContentDialog(getActivity());
            dialog.setOnCancelListener(cancelListener);
            dialog.setContentView(contentView);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            if (fullWidth && dialog.getWindow() != null) {
                // Stretches the window to the full width while its height still wraps the content.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }
        // A fragment restored by the system has lost the content view and callback, so it closes
        // rather than show an empty dialog.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Without arguments a new RewardSelfView is returned as the view instead of the base
        // result.
        if (arguments == null) {
            return new RewardSelfView(getActivity());
        }
        int tag = arguments.getInt("self_dialog_tag", -1);
        int y = arguments.getInt("self_dialog_show_y", -1);
        int x = arguments.getInt("self_dialog_show_x", -1);
        // Tag 100 switches to top-left gravity, so x and y become offsets from that corner; for
        // example 20 and 300 put the window 20 px right and 300 px down. A missing y reads as -1,
        // which passes the y != 0 check.
        if (tag == 100 && y != 0) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.x = x;
            params.y = y;
            window.setAttributes(params);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public void setCallback(StringListener listener) {
        // The listener receives the fragment's tag when the dialog is cancelled, including by an
        // outside touch when that is enabled.
        cancelCallback = listener;
    }
}
