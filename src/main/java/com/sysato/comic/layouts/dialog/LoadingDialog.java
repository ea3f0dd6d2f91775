/*
 * Shows a dialog whose only content is a LoadingView. That view's layout size is the display width
 * and height in pixels, read once in the constructor. The window is set to wrap its content, so
 * the window's size follows that view.
 */
package com.sysato.comic.layouts.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.book.fiction.R;
import com.sysato.comic.layouts.LoadingView;

public class LoadingDialog extends Dialog  {
    /**
     * The loading view.
     */
    private LoadingView loadingView;

    /**
     * The Screen width.
     */
    private int screenWidth;
    /**
     * The Screen height.
     */
    private int screenHeight;

    /**
     * Instantiates a new Loading dialog.
     *
     * @param context the context
     */
    public LoadingDialog(Context context) {
        super(context, R.style.KanKanDialog);
        // Must run before the layout params below, which use screenWidth and screenHeight; both
        // stay zero until this runs.
        readScreenSize(context);
        loadingView = new LoadingView(context);
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
        setContentView(loadingView);

        Window window = getWindow();
        // WRAP_CONTENT on both axes makes the window size itself to the loading view.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    private void readScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Fills displayMetrics from the default display; its widthPixels and heightPixels become
        // the loading view's layout size.
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }
}
