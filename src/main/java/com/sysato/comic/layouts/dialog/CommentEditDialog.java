/*
 * Shows a bottom-anchored text input dialog, prefilled from the string passed to newInstance, and
 * reports its outcome through a ResultListener keyed by the fragment tag. Tapping the send control
 * reports true with the current text and then dismisses. Cancelling, by back or by a touch
 * outside, reports false with whatever was typed. The callback field is cleared after the first
 * report, so only the first of these paths to run is delivered.
 */
package com.sysato.comic.layouts.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.player.listener.ResultListener;
import com.book.fiction.R;
import com.sysato.comic.layouts.CommentEditView;

public class CommentEditDialog extends DialogFragment implements View.OnClickListener {

    private EditText editText;

    private String content;

    private final DialogInterface.OnCancelListener cancelListener
            = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (callback != null) {
                // cancelListener is attached to the dialog in onCreateDialog and mirrors onCancel
                // below; nulling callback stops the two from reporting the same cancel twice.
                callback.onResult(getTag(), false, getInputText());
                callback = null;
            }
        }
    };

    private String getInputText() {
        // editText is only assigned in onCreateDialog, so before the dialog is built this returns
        // an empty string instead of failing.
        return editText != null ? editText.getText().toString() : "";
    }

    /**
     * Instantiates a new Comment edit dialog.
     */
    public CommentEditDialog() {

    }

    /**
     * Creates a comment edit dialog.
     *
     * @param content the content
     * @return the comment edit dialog
     */
    public static CommentEditDialog newInstance(String content) {
        CommentEditDialog dialog = new CommentEditDialog();
        Bundle bundle = new Bundle();
        // onCreateDialog reads the same "CONTENT_TAG" key back, and keeping it in the arguments
        // lets the text survive the fragment being recreated.
        bundle.putString("CONTENT_TAG", content);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) {
            callback.onResult(getTag(), false, getInputText());
            callback = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (callback != null) {
            // true marks a send, as opposed to the false sent on cancel; the text is read before
            // dismiss is called.
            callback.onResult(getTag(), true, getInputText());
            callback = null;
        }

        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ContentDialog dialog = new ContentDialog(getActivity(), R.style.EditDialogStyle);
        dialog.setOnCancelListener(cancelListener);

        CommentEditView layout = new CommentEditView(getContext());
        editText = layout.getEditView();

        if (getArguments() != null) {
            content = getArguments().getString("CONTENT_TAG");
        }

        // Null or empty content leaves the field blank; otherwise the cursor goes after the last
        // character, so content "abc" gives selection 3.
        if (!TextUtils.isEmpty(content)) {
            editText.setText(content);
            editText.setSelection(content.length());
        }

        layout.setSendClickListener(this);
        dialog.setContentView(layout, params);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        Context context = getContext();
        // Anchors the window to the bottom edge and sets its width to the display width in pixels;
        // this is skipped when either the window or the context is missing.
        if (window != null && context != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = context.getResources().getDisplayMetrics().widthPixels;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        return dialog;
    }

    /**
     * Set through setCallback and cleared after one result; while it is null, results are dropped.
     */
    private ResultListener callback;

    /**
     * Sets callback.
     *
     * @param callback the callback
     */
    public void setCallback(ResultListener callback) {
        this.callback = callback;
    }
}
