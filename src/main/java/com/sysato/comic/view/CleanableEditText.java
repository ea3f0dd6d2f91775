/*
 * Shows the right-hand compound drawable from the layout as a clear button, but only while the
 * field has focus and holds text. Tapping inside that drawable's horizontal band empties the
 * field. The drawable is captured once at construction, and the focus listener and text watcher
 * then add or remove it through setClearDrawableVisible.
 */
package com.sysato.comic.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class CleanableEditText extends AppCompatEditText {

    private boolean focused;
    private Drawable clearDrawable;

    public CleanableEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void init() {
        // Index 2 is the right drawable; without one in the layout this is null and no button ever
        // appears.
        clearDrawable = getCompoundDrawables()[2];
        // A view holds one focus listener, so setting another from outside replaces this one and
        // stops focus from hiding the button.
        setOnFocusChangeListener(new ClearFocusListener());
        addTextChangedListener(new ClearTextWatcher());
        setClearDrawableVisible(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Only x is tested: with width 500, total right padding 80 and plain right padding 16,
            // a release with 420 < x < 484 clears the text.
            boolean hitClear = event.getX() > getWidth() - getTotalPaddingRight()
                    && event.getX() < getWidth() - getPaddingRight();
            if (hitClear) {
                setText("");
            }
        }
        // The event still goes to the superclass, so normal cursor and focus handling continue
        // after a clear.
        return super.onTouchEvent(event);
    }

    protected void setClearDrawableVisible(boolean visible) {
        Drawable right = visible ? clearDrawable : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                right,
                getCompoundDrawables()[3]);
    }

    private class ClearFocusListener implements OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            CleanableEditText.this.focused = hasFocus;
            if (CleanableEditText.this.focused) {
                boolean hasText = CleanableEditText.this.getText().toString().length() >= 1;
                CleanableEditText.this.setClearDrawableVisible(hasText);
            } else {
                CleanableEditText.this.setClearDrawableVisible(false);
            }
        }
    }

    private class ClearTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, including the setText("") from a clear tap, which hides the
            // button again.
            boolean hasText = CleanableEditText.this.getText().toString().length() >= 1;
            CleanableEditText.this.setClearDrawableVisible(hasText);
        }
    }

}
