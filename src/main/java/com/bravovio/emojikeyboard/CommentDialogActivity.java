/*
 * Runs a comment input screen where the text box shares space with a switchable emoji panel, and
 * returns the typed text as an activity result. onCreate inflates the layout and fills a tabbed
 * pager from emoticon sets that are built once into a static list. It also wires the switching
 * between the panel and the keyboard. Picked emojis are inserted at the cursor. Submit, or back
 * with the panel hidden, returns the text and its line count under the same extra keys the caller
 * may pass in to prefill the screen.
 */
package com.bravovio.emojikeyboard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout;

import com.google.android.material.tabs.TabLayout;
import com.bravovio.emojikeyboard.loader.emoticon.EmoticonSetLoader;
import com.bravovio.emojikeyboard.data.bean.EmojiModel;
import com.bravovio.emojikeyboard.data.bean.EmoticonSetEntity;
import com.bravovio.emojikeyboard.fragment.EmoticonPageFragment;
import com.bravovio.emojikeyboard.pager.EmoticonSetPagerAdapter;
import com.bravovio.emojikeyboard.span.EmoticonSpanWatcher;
import com.bravovio.emojikeyboard.phrases.ReactionPhrases;
import com.bravovio.emojikeyboard.phrases.ReplyPhrases;
import com.bravovio.emojikeyboard.ui.widget.EmoticonsEditText;

import java.util.ArrayList;
import java.util.List;

public class CommentDialogActivity extends AppCompatActivity {

    private KPSwitchPanelLinearLayout panelLayout;
    private CheckBox emojiCheckBox;
    private EmoticonsEditText editText;
    private View submitButton;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private EmoticonSetPagerAdapter pagerAdapter;

    /**
     * Static, so it is built on first load and reused by later instances of this screen.
     */
    private static List<EmoticonSetEntity> emoticonSets;


    /**
     * Inserts at the selection start, so any selected text is kept rather than replaced.
     */
    private EmoticonPageFragment.OnEmojiSelectedListener emojiClickListener = new EmoticonPageFragment.OnEmojiSelectedListener() {
        @Override
        public void onEmojiSelected(EmojiModel model) {
            String content = model.content;
            int selectIdx = editText.getSelectionStart();
            editText.getText().insert(selectIdx, content);
        }
    };

    /**
     * The reaction set goes first and the reply set second, which gives the tab order. Null sets
     * are skipped, so the list may hold zero to two entries.
     */
    private void loadEmoticonSets() {
        if (emoticonSets == null) {
            emoticonSets = new ArrayList<>();
            EmoticonSetEntity reactionEntity = EmoticonSetLoader.buildEmoticonSet("panda", ReactionPhrases.reactionPhrases);
            EmoticonSetEntity replyEntity = EmoticonSetLoader.buildEmoticonSet("么么哒", ReplyPhrases.replyPhrases);

            if (reactionEntity != null) {
                emoticonSets.add(reactionEntity);
            }
            if (replyEntity != null) {
                emoticonSets.add(replyEntity);
            }
        }
    }


    /**
     * Uses the same extra keys onCreate reads, so the caller can pass the result back to restore
     * the draft.
     */
    private void submitContent() {
        String content = editText.getText().toString();
        Intent intent = new Intent();
        intent.putExtra("KEY_EDITOR_CONTENT", content);
        intent.putExtra("INPUT_CONTENT_LINE_COUNT", editText.getLineCount());

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-up is handled. Back closes a visible panel and keyboard, and with the panel
        // GONE it submits instead of leaving. An INVISIBLE panel and all other keys go to the
        // default handling.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: {
                    if (panelLayout.getVisibility() == View.VISIBLE) {
                        cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil.hidePanelAndKeyboard(panelLayout);
                        return true;
                    } else if (panelLayout.getVisibility() == View.GONE) {
                        submitContent();
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // -1 means no layout was supplied, and a caller's layout must contain every view ID looked
        // up below.
        int layoutId = -1;
        if (intent != null) {
            layoutId = intent.getIntExtra("layoutId", -1);
        }
        setContentView(layoutId == -1 ? LayoutRes2.commentLayout : layoutId);

        panelLayout = findViewById(ViewIds.panelLayout);
        emojiCheckBox = findViewById(ViewIds.emojiCheckBox);
        editText = findViewById(ViewIds.editText);
        submitButton = findViewById(ViewIds.submitButton);
        tabLayout = findViewById(ViewIds.tabLayout);
        viewPager = findViewById(ViewIds.viewPager);

        editText.addEmoticonWatcher(new EmoticonSpanWatcher());


        /**
         * 初始化 emoticon page panel
         */
        loadEmoticonSets();
        // Tabs are linked only after the pager has its adapter, since setupWithViewPager builds
        // one tab per adapter page.
        pagerAdapter = new EmoticonSetPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setOnEmojiClickListener(emojiClickListener);
        pagerAdapter.setEmoticonSets(emoticonSets);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(ColorRes.tabIndicatorColor));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitContent();
            }
        });

        cn.dreamtobe.kpswitch.util.KeyboardUtil.attach(this, panelLayout, new cn.dreamtobe.kpswitch.util.KeyboardUtil.OnKeyboardShowingListener() {
            @Override
            public void onKeyboardShowing(boolean isKeyboard) {
            }
        });
        // The checkbox toggles between the keyboard and the emoji panel. The callback keeps it
        // checked while the panel shows and takes focus off the text box while it does.
        cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil.attach(panelLayout, emojiCheckBox, editText, new cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil.SwitchClickListener() {
            @Override
            public void onClickSwitch(boolean visible) {
                emojiCheckBox.setChecked(visible);
                if (visible) {
                    editText.clearFocus();
                } else {
                    editText.requestFocus();
                }
            }
        });
        // Finishes without setResult, so the caller gets the default RESULT_CANCELED.
        findViewById(ViewIds.dismissArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String editInputHint = bundle.getString("COMMENT_INPUT_HINT");
            String editBtnHint = bundle.getString("COMMENT_BTN_HINT");
            // A missing flag reads as false, which hides the emoji toggle unless the caller asks
            // for it.
            boolean isShowEmo = bundle.getBoolean("COMMENT_SHOW_EMO");
            emojiCheckBox.setVisibility(isShowEmo ? View.VISIBLE : View.GONE);

            if (!TextUtils.isEmpty(editInputHint)) {
                editText.setHint(editInputHint);
            }

            // The label changes only when the submit view is a TextView.
            if (!TextUtils.isEmpty(editBtnHint) && (submitButton instanceof TextView)) {
                ((TextView) submitButton).setText(editBtnHint);
            }


            // Restores a draft from an earlier submitContent result.
            String input_content = bundle.getString("KEY_EDITOR_CONTENT");
            if (!TextUtils.isEmpty(input_content)) {
                int linesize = bundle.getInt("INPUT_CONTENT_LINE_COUNT", 1);
                editText.setText(input_content);
            }
        }

        // Opens with the emoji panel shown.
        panelLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disables the transition animation as the screen pauses or closes.
        overridePendingTransition(0, 0);
    }
}
