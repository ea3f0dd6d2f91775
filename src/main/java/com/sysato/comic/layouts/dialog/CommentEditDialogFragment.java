/*
 * Shows a bottom-anchored, full-width text entry dialog and reports the typed text to a
 * ResultListener. The text box is prefilled from the arguments bundle. Tapping the send icon
 * reports the text with true and dismisses the dialog. Cancelling reports the text with false. The
 * host must call setListener, and the listener is held only in a field, so results are delivered
 * only while it is set.
 */
package com.sysato.comic.layouts.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.player.listener.ResultListener;

import com.book.fiction.R;

public class CommentEditDialogFragment extends DialogFragment implements View.OnClickListener {

    private final static String CONTENT_TAG = "CONTENT_TAG";

    /**
     * Receives each result as (fragment tag, sent flag, current text); while null, results are
     * dropped.
     */
    private ResultListener listener;
    private String content;
    private EditText editText;

    /**
     * Returns an empty string before onCreateDialog has found the edit field, so callbacks never
     * pass null text.
     */
    private String getInputText() {
        return editText != null ? editText.getText().toString() : "";
    }

    /**
     * The initial text travels in the arguments bundle, so onCreateDialog can read it again when
     * the fragment is rebuilt.
     */
    public static CommentEditDialogFragment newInstance(String content) {
        CommentEditDialogFragment fragment = new CommentEditDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CONTENT_TAG, content);
        fragment.setArguments(bundle);
        return fragment;
    }

    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (listener != null) {
                listener.onResult(getTag(), false, getInputText());
            }
        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onResult(getTag(), false, getInputText());
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onResult(getTag(), true, getInputText());
            // Clearing the listener keeps a later cancel from reporting a second, unsent result
            // for the same dialog.
            listener = null;
        }
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ContentDialog dialog = new ContentDialog(getActivity(), R.style.EditDialogStyle);
        dialog.setOnCancelListener(cancelListener);
        View viewLayout = LayoutInflater.from(getContext()).inflate(R.layout.read_comment_edit_layout, null);
        editText = (EditText) viewLayout.findViewById(R.id.comment_edit_content);
        if (getArguments() != null) {
            content = getArguments().getString(CONTENT_TAG);
        }
        if (!TextUtils.isEmpty(content)) {
            editText.setText(content);
            // Puts the cursor after the prefilled text; for example, "hello" gives selection 5.
            editText.setSelection(content.length());
        }
        ImageView comment_send = (ImageView) viewLayout.findViewById(R.id.comment_send);
        comment_send.setOnClickListener(this);
        dialog.setContentView(viewLayout, params);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        Context context = getContext();
        // The window is moved and sized only when both the window and the context are available;
        // otherwise the style's defaults stay.
        if (null != window && context != null) {
            WindowManager.LayoutParams params1 = window.getAttributes();
            params1.gravity = Gravity.BOTTOM;
            // The width is the full display width in pixels, and the height wraps the inflated
            // layout.
            params1.width = context.getResources().getDisplayMetrics().widthPixels;
            params1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params1);
        }
        return dialog;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }
}
