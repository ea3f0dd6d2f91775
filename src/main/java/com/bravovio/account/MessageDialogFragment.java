/*
 * Shows a single message in a titleless dialog sized to the screen. The message comes from the
 * "DIALOG_MESSAGE" argument, as a string or a resource id, read in onActivityCreated, or is set
 * directly by setMessage once the view exists. onStart resizes the window. Dismissal closes the
 * fragment and forwards to any listener given through setOnDismissListener2.
 */
package com.bravovio.account;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {

    static final String TAG = MessageDialogFragment.class.getCanonicalName();
    private View contentView;
    private TextView messageView;
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Installed as the dialog's own dismiss listener; dismissAllowingStateLoss closes the fragment
     * even after state has been saved, then the external listener is told.
     */
    private DialogInterface.OnDismissListener dismissHandler = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            dismissAllowingStateLoss();
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        }
    };

    private float getDensity(Context ctx) {
        return ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * Resize dialog. if screen width is larger, set the dialog maximized width
     *
     * @param ctx   current context
     * @param ratio width, ( 0 ~ 1 to current screen width)
     */
    private void resizeDialog(Context ctx, double ratio) {

        if (null == getDialog()) {
            return;
        }

        Window window = getDialog().getWindow();
        if (window != null) {

            WindowManager.LayoutParams params = window.getAttributes();
            if (null != params) {
                int w = (int) (window.getWindowManager().getDefaultDisplay().getWidth() * ratio);

                // Width is the smaller of ratio times screen width and 320dp. For example, 1080px
                // at density 3 with ratio 0.5 gives 540 against 960, so 540; 2560px at density 2
                // gives 1280 against 640, so 640.
                params.width = (w - 320 * getDensity(ctx) < 0) ? w : (int) (320 * getDensity(ctx));
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;

                window.setAttributes(params);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces any dismiss listener on the dialog, which is why the external one is stored
        // separately and called from dismissHandler.
        getDialog().setOnDismissListener(dismissHandler);

        // One key serves both types and requires arguments to be set. Bundle returns null from
        // getString when an int is stored and 0 from getInt when a string is stored, so only the
        // stored type takes effect.
        String message = getArguments().getString("DIALOG_MESSAGE");
        int messageRes = getArguments().getInt("DIALOG_MESSAGE");
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }

        // Only positive values are treated as resource ids; 0 means none was stored.
        if (messageRes > 0) {
            messageView.setText(messageRes);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, StyleRes.resId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated without a parent; onViewCreated looks up the message view in this layout.
        contentView = getActivity().getLayoutInflater().inflate(AccountLayouts.dialogMessage, null);
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        resizeDialog(getActivity(), 0.5);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs before onActivityCreated, so messageView is ready when the argument message is
        // applied.
        messageView = (TextView) contentView.findViewById(AccountIds.message);
    }

    /**
     * Set dialog's message
     */
    public void setMessage(int messageRes) {
        // Before the view exists, the id is stored in the arguments and applied later by
        // onActivityCreated.
        if (messageView != null) {
            messageView.setText(messageRes);
        } else {
            if (getArguments() == null) {
                setArguments(new Bundle());
            }
            getArguments().putInt("DIALOG_MESSAGE", messageRes);
        }
    }

    public void onMessageResChanged(int messageRes) {
    }

    public void setOnDismissListener2(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }
}
