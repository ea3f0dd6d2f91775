/*
 * A white overlay that shows either a loading animation or a clickable error view, chosen by an
 * integer type, or hides itself entirely. Its content is inflated from layout_empty_view and added
 * as a child.
 */
package com.sysato.comic.layouts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.book.fiction.R;

public class EmptyLayoutView extends FrameLayout {
    private View errorView;
    private LoadingView loadingView;

    private final Context context;

    public EmptyLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        View view = View.inflate(context, R.layout.layout_empty_view, null);
        errorView = view.findViewById(R.id.layout_error);
        loadingView = (LoadingView) view.findViewById(R.id.layout_loading);
        // The error view takes clicks even before a retry listener is set.
        errorView.setClickable(true);
        setBackgroundColor(Color.WHITE);
        addView(view);
    }

    /**
     * Types 1 and 3 both show the error view, 2 shows the loading view and 4 hides the whole
     * overlay. Any other value leaves visibility unchanged.
     */
    public void setEmptyType(int type) {
        switch (type) {
            case 4:
                this.setVisibility(View.GONE);
                break;
            case 1:
                this.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                break;
            case 2:
                this.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                break;
            case 3:
                this.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The wrapper tolerates a null listener, in which case taps on the error view do nothing. Each
     * call replaces the previous listener.
     */
    public void setOnRetryClickListener(final OnClickListener retryListener) {
        this.errorView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (retryListener != null) {
                    retryListener.onClick(view);
                }
            }
        });
    }

}
