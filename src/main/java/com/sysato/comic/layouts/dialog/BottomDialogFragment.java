/*
 * Shows a caller-supplied view as a dialog pinned to the bottom of the screen. The caller creates
 * it with newInstance and must pass the view to setContentView before the dialog is built;
 * onCreateDialog wraps it in a ContentDialog with a bottom-gravity window sized from the display
 * metrics. Without a content view it falls back to the base dialog and, when restored from saved
 * state, dismisses itself. onCreateView can move the window to an x/y position given in the
 * arguments, and cancellation passes the fragment's tag to a string callback.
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

public class BottomDialogFragment extends DialogFragment {
    private View contentView;
    private StringListener cancelCallback;
    private int orientation;
    /**
     * Passes the fragment's tag to the callback so the receiver can tell which dialog was
     * cancelled.
     */
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface d) {
            if (BottomDialogFragment.this.cancelCallback != null) {
                BottomDialogFragment.this.cancelCallback.onResult(BottomDialogFragment.this.getTag());
            }
        }
    };

    public static BottomDialogFragment newInstance() {
        // Always sets an empty bundle, so onCreateView finds arguments and reads the position keys
        // with their -1 defaults.
        Bundle args = new Bundle();
        BottomDialogFragment fragment = new BottomDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called before the dialog is created. The view is only held in a field, so after the
     * fragment is recreated it is null and the fragment closes.
     */
    public void setContentView(View view) {
        this.contentView = view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (this.cancelCallback != null) {
            this.cancelCallback.onResult(getTag());
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (this.contentView != null) {
            ContentDialog dialog = new ContentDialog(getActivity(), R.style.BottomDialogStyle);
            dialog.setOnCancelListener(this.cancelListener);
            // The content spans the dialog's width and takes its own height.
            dialog.setContentView(this.contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.gravity = Gravity.BOTTOM;
                DisplayMetrics dm = new DisplayMetrics();
                ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
                // Orientation 0 uses the display's pixel width; any other value uses its pixel
                // height as the window width.
                if (this.orientation == 0) {
                    layoutParams.width = dm.widthPixels;
                } else {
                    layoutParams.width = dm.heightPixels;
                }
                // The window height wraps the content, so the dialog only covers the bottom part
                // of the screen.
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(layoutParams);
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

    @Override
    @Nullable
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
        // Tag 100 switches to absolute placement; for example x 20 and y 300 put the window 20 px
        // right and 300 px down. A missing y reads as -1, which passes the y != 0 check.
        if (tag == 100 && y != 0) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // x and y are offsets from the top-left corner.
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.x = x;
            params.y = y;
            window.setAttributes(params);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
