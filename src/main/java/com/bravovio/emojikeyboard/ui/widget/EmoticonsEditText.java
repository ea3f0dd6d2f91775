/*
 * EditText that passes each text change to a list of EmoticonWatcher objects, such as the span
 * watcher that turns bracketed codes into images, and reports height changes to a single listener.
 * Measuring, setGravity and setText each catch ArrayIndexOutOfBoundsException and retry with the
 * plain text from toString. That retry drops every span.
 */
package com.bravovio.emojikeyboard.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.bravovio.emojikeyboard.span.EmoticonWatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持表情动态表示的{@link EditText}。
 */
public class EmoticonsEditText extends EditText {

    public EmoticonsEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmoticonsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Created on the first addEmoticonWatcher call. Duplicates are allowed, so a watcher added
     * twice runs twice per change.
     */
    List<EmoticonWatcher> watchers;

    public void addEmoticonWatcher(EmoticonWatcher watcher) {
        if (watchers == null) {
            watchers = new ArrayList<>();
        }
        this.watchers.add(watcher);

    }



    /**
     * {@link EmoticonsEditText}'s size change callback.
     */
    public interface OnSizeChangedListener {
        /**
         * Invoked when {@link EmoticonsEditText}'s size changed.
         *
         * @param w    Now width.
         * @param h    Now height.
         * @param oldw Old width.
         * @param oldh Old height.
         */
        public void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    // Callback on size changed.
    OnSizeChangedListener sizeChangedListener;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Fall back to plain text and measure again.
            setText(getText().toString());
            // A second exception here is not caught and propagates to the caller.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh is 0 on the first layout, so the listener hears only later resizes, not the initial
        // sizing.
        if (oldh > 0) {
            if (sizeChangedListener != null) {
                sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The list stays null until a watcher is added.
        if(watchers == null){
            return;
        }
        // Watchers run in the order they were added, and each receives this view.
        for(EmoticonWatcher watcher : watchers){
            watcher.onTextChanged(this, text, start, lengthBefore, lengthAfter);
        }


    }

    @Override
    public void setGravity(int gravity) {
        try {
            super.setGravity(gravity);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Replacing the text with a plain string removes the spans before gravity is applied
            // again.
            setText(getText().toString());
            super.setGravity(gravity);
        }
    }

    /**
     * 设置{@link #EmoticonsEditText}的大小改变监听回调
     *
     * @param sizeChangedListener 大小改变监听器 {@link OnSizeChangedListener}
     */
    public void setOnSizeChangedListener(OnSizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        try {
            // On failure, the one-argument setText is called with a plain String, which comes back
            // through this method.
            super.setText(text, type);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Fall back to setting the plain text.
            setText(text.toString());
        }
    }

}
