package com.bravovio.emojikeyboard.span;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.widget.EditText;

import com.bravovio.emojikeyboard.loader.emoticon.EmoticonSetLoader;
import com.bravovio.emojikeyboard.ui.widget.EmoticonImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns each bracketed code from the change start to the end of the text into an image span.
 */
public class EmoticonSpanWatcher extends EmoticonWatcher {

    /**
     * Used as the regex to extract emotion codes(in the form of [EmotionCode]) from raw message string.
     */
    public static final Pattern EMOTICON_PATTERN = Pattern.compile("\\[[a-zA-Z0-9\\u4e00-\\u9fa5]+\\]");

    private int emoticonSize;


    /**
     * Remove {@link EmoticonImageSpan}s from start position to end position.
     *
     * @param s     Target spannable string.
     * @param start Start position.
     * @param end   End position.
     */
    private void removeSpans(Editable s, int start, int end) {
        // An empty range holds no spans to remove.
        if (start == end) {
            return;
        }

        EmoticonImageSpan[] spans = s.getSpans(start, end, EmoticonImageSpan.class);
        for (int i = 0; i < spans.length; i++) {
            s.removeSpan(spans[i]);
        }
    }

    /**
     * Insert an {@link EmoticonImageSpan} into target spannable string at specified range.
     *
     * @param context     Context.
     * @param spannable   Target spannable string.
     * @param emoticonUrl EmoticonData url.
     * @param size        Drawable size, or -1 to use the drawable's intrinsic size.
     * @param start       Start position.
     * @param end         End position.
     */
    private void insertEmoticon(Context context, Spannable spannable, String emoticonUrl, int size, int start, int end) {
        Drawable drawable = com.bravovio.emojikeyboard.image.ImageLoader.loadDrawable(emoticonUrl,context);
        // With no drawable, the code text stays as plain text.
        if (drawable == null) {
            return;
        }

        // A size of -1 uses the drawable's own size; any other size gives a square.
        int h = size;
        int w = h;
        if (size == -1) {
            h = drawable.getIntrinsicHeight();
            w = drawable.getIntrinsicWidth();
        }

        drawable.setBounds(0, 0, w, h);
        EmoticonImageSpan span = new EmoticonImageSpan(drawable);
        // Text typed right before the span joins it; text typed right after does not.
        spannable.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }


    /**
     * 将传递进来的字符串进行正则表达式匹配，取得表情界面显示的占位符
     *
     * @param text 等待处理的字符串
     * @return Matcher
     */
    public static Matcher matchEmoticons(CharSequence text) {
        return EMOTICON_PATTERN.matcher(text);
    }


    @Override
    public void onTextChanged(EditText editText, CharSequence s, int start, int before, int count) {
        // The size is read on every change, so a new text size applies to spans made from now on.
        emoticonSize = com.bravovio.emojikeyboard.keyboard.util.EditTextHelper.getEmoticonSize(editText);
        // Spans are cleared to the end of the text, not just the changed part, because every code
        // after start is scanned again below.
        removeSpans(editText.getText(), start, s.toString().length());
        // Only the text from start is scanned, so match offsets are shifted by start; e.g. start 5
        // and a match at 0..4 covers 5..9.
        Matcher m = EmoticonSpanWatcher.matchEmoticons(s.toString().substring(start, s.toString().length()));
        if (m != null) {
            while (m.find()) {
                String group = m.group();

                String url = EmoticonSetLoader.emoticonUrls.get(group);
                // A code of no loaded set stays plain text.
                if (url == null) {
                    continue;
                }
                insertEmoticon(editText.getContext(), editText.getText(), url, emoticonSize, start + m.start(), start + m.end());
            }
        }
    }
}
