/*
 * Extends an autocomplete text field so that one listener hears of back presses and every text
 * change. A back key-down that arrives before the keyboard handles it is consumed here and
 * reported as onBack, and other keys take the normal path.
 */
package com.sysato.comic.layouts.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

public class SearchEditText extends AutoCompleteTextView {
    private SearchEditListener searchListener;

    public SearchEditText(Context context) {
        super(context);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (searchListener != null) {
                searchListener.onBack();
            }
            // Back is consumed even when no listener is set, so the keyboard never receives that
            // key-down.
            return true;
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        if (searchListener != null) {
            // Reports the full current text, not just the changed range.
            searchListener.onQueryChanged(text.toString());
        }
    }

    public void setOnSearchEditListener(SearchEditListener listener) {
        searchListener = listener;
    }

    public interface SearchEditListener {
        public void onBack();

        public void onQueryChanged(String content);
    }
}
