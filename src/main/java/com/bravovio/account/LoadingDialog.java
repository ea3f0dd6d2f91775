/*
 * Shows a borderless, untitled dialog sized to its content, holding an optional gray text line
 * above a loading spinner; setMessage decides whether the text line takes any space.
 */
package com.bravovio.account;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravovio.account.view.LoadingCircleView;

public class LoadingDialog extends Dialog {

    private DialogContentView contentView;

    public LoadingDialog(Context context) {
        super(context);

        // The transparent background leaves only the content view visible.
        final Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // Window features must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView = new DialogContentView(context);
        setContentView(contentView);
        // Applied after the content view is set so the window wraps the spinner and text.
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    public void setMessage(String message) {
        // A null or empty message uses GONE so the line takes no space; otherwise the text is set
        // and shown.
        if (TextUtils.isEmpty(message)) {
            contentView.messageView.setVisibility(View.GONE);

        } else {
            contentView.messageView.setText(message);
            contentView.messageView.setVisibility(View.VISIBLE);
        }
    }

    private static class DialogContentView extends LinearLayout {

        private LoadingCircleView loadingView;
        private TextView messageView;

        public DialogContentView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Converts 6dp to pixels for the current density, e.g. 12px at density 2.0.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm);

            loadingView = new LoadingCircleView(context);

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            messageView = new TextView(context);
            messageView.setTextColor(0xFFA0A0A0);
            // setTextSize(float) takes sp units.
            messageView.setTextSize(18);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.topMargin = margin;
            lp.bottomMargin = margin;
            // The text is added first, so it sits above the spinner in the vertical layout.
            addView(messageView, lp);
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.topMargin = margin;
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            lp.bottomMargin = margin;
            addView(loadingView, lp);
            // Hidden until setMessage supplies text, so a new dialog shows only the spinner.
            messageView.setVisibility(View.GONE);
        }
    }


}
