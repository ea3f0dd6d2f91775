package com.bravovio.emojikeyboard.span;

import static org.junit.Assert.assertEquals;

import android.text.Editable;

import com.book.fiction.R;
import com.bravovio.emojikeyboard.loader.emoticon.EmoticonSetLoader;
import com.bravovio.emojikeyboard.ui.widget.EmoticonImageSpan;
import com.bravovio.emojikeyboard.ui.widget.EmoticonsEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * The comment input turns the bracketed code of a loaded emoticon into its picture and leaves
 * other bracketed text alone.
 */
@RunWith(RobolectricTestRunner.class)
public class EmoticonSpanWatcherTest {

    @Test
    public void knownCodeBecomesAPictureUnknownStaysText() {
        HashMap<Integer, String> phrases = new HashMap<>();
        phrases.put(R.drawable.emoji_ok, "OK");
        EmoticonSetLoader.buildEmoticonSet("replies", phrases);

        EmoticonsEditText input = new EmoticonsEditText(RuntimeEnvironment.getApplication(), null);
        input.addEmoticonWatcher(new EmoticonSpanWatcher());
        input.setText("fine [OK] and [nope]");

        Editable text = input.getText();
        EmoticonImageSpan[] spans = text.getSpans(0, text.length(), EmoticonImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals("[OK]", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        assertEquals("fine [OK] and [nope]", text.toString());
    }
}
