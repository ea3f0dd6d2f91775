/*
 * A bottom-anchored comment input dialog with an optional grid of emoji images. onViewCreated
 * binds the views, pairs the emoji names with their drawables, fills a four-column grid, and wires
 * the emoji toggle, the send button and a keyboard detector on the activity's decor view.
 * onActivityCreated then applies the hint, button text and emoji-visibility arguments and opens
 * the keyboard. The toggle swaps the keyboard for the emoji panel and back, and the detector
 * closes the panel whenever the keyboard appears. Tapped emojis are appended as bracketed names
 * drawn as images, and send passes the text to the submit listener and dismisses the dialog.
 */
package com.sysato.comic.layouts.comment2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CommentDialogFragment extends DialogFragment {
    public static final String CLASS_NAME = CommentDialogFragment.class.getCanonicalName();
    public EditText inputEditText;
    public TextView sendView;
    public CheckBox emojiToggle;
    /**
     * Parallel to emojiResIds: the name at index i labels the drawable at index i, and
     * initEmojiItems walks this array's length, so both arrays must have the same order and at
     * least this many entries (16 each here).
     */
    String[] emojiNames = new String[]{
            "不懂", "大哭", "愛你", "給跪", "開心", "生氣2", "麼麼噠", "謝謝",
            "花癡", "驚恐2", "好的", "哭", "無聊", "HI", "因缺思廳", "OK"
    };

    int[] emojiResIds = new int[]{
            R.drawable.emoji_dont_understand,
            R.drawable.emoji_crying,
            R.drawable.emoji_lovey,
            R.drawable.emoji_kneel,
            R.drawable.emoji_happy,
            R.drawable.emoji_angry,
            R.drawable.emoji_memeda,
            R.drawable.emoji_thx,
            R.drawable.emoji_anthomaniac,
            R.drawable.emoji_fear,
            R.drawable.emoji_good,
            R.drawable.emoji_cry,
            R.drawable.emoji_bored,
            R.drawable.emoji_hi,
            R.drawable.emoji_interesting,
            R.drawable.emoji_ok
    };
    private View rootView;
    private RecyclerView emojiRecycler;
    private LinearLayout emojiContainer;
    private CommentSubmitListener submitListener;
    private Activity activity;
    /**
     * Stays null until onViewCreated fills it; the adapter reports zero items while it is null.
     */
    private List<EmojiItem> emojiItems;
    private KeyboardVisibilityDetector keyboardDetector;

    /**
     * Pairs each name with the drawable at the same index, so reordering one array without the
     * other mismatches images and inserted text.
     */
    private void initEmojiItems() {
        emojiItems = new ArrayList<>();
        for (int i = 0; i < emojiNames.length; i++) {
            String name = emojiNames[i];
            int resId = emojiResIds[i];
            EmojiItem emojiItem = new EmojiItem(resId, name);
            emojiItems.add(emojiItem);
        }
    }

    private void showEmojiPanel() {
        emojiContainer.setVisibility(View.VISIBLE);
        emojiToggle.setChecked(true);
    }

    /**
     * The image span covers the whole appended text, so the editor shows the picture while
     * getText().toString() still yields the bracketed name, which is what send submits. The image
     * is scaled to four fifths with integer division; for example, a 60x60 drawable gets 48x48
     * bounds.
     */
    public void insertEmoji(Context context, int emojiResId, String text, EditText edittext) {
        Drawable drawable = context.getResources().getDrawable(emojiResId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * 4 / 5, drawable.getIntrinsicHeight() * 4 / 5);
        SpannableString spannableString = new SpannableString(text);
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        spannableString.setSpan(imageSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        edittext.append(spannableString);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String hint = bundle.getString("COMMENT_INPUT_HINT");
            String btnHint = bundle.getString("COMMENT_BTN_HINT");
            boolean showEmo = bundle.getBoolean("COMMENT_SHOW_EMO");
            emojiToggle.setVisibility(showEmo ? View.VISIBLE : View.GONE);
            if (!TextUtils.isEmpty(hint)) {
                inputEditText.setHint(hint);
            }
            if (!TextUtils.isEmpty(btnHint)) {
                sendView.setText(btnHint);
            }
        }
        // Depends on the activity stored in onAttach for the input method service.
        this.focusAndShowKeyboard();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.CommentDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            // Anchors the dialog window to the bottom centre of the screen, above where the
            // keyboard or emoji panel opens.
            getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.app_web_comment, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same decor view the detector registered itself on in its constructor, so the
        // removal matches the earlier add.
        keyboardDetector.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardDetector);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        submitListener = null;
        activity = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inputEditText = view.findViewById(R.id.editor);
        sendView = view.findViewById(R.id.send);
        emojiToggle = view.findViewById(R.id.btn_emoji);
        emojiContainer = view.findViewById(R.id.emoji_container);
        emojiRecycler = view.findViewById(R.id.emoji_rv);

        initEmojiItems();

        emojiRecycler.setHasFixedSize(true);
        emojiRecycler.setAdapter(new EmojiAdapter());
        // Four columns, so the sixteen emojis fill four rows.
        emojiRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 4));

        emojiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // showEmojiPanel and hideEmojiPanel call setChecked themselves, but CompoundButton
                // only notifies on a real change, so this listener does not loop.
                if (isChecked) {
                    hideKeyboard();
                    showEmojiPanel();
                } else {
                    hideEmojiPanel();
                    showKeyboard();
                }
            }
        });

        sendView.setOnClickListener(sendClickListener);

        // Watches the activity's decor view. When the keyboard appears, the emoji panel closes.
        // The detector is removed from the decor view again in onDestroyView.
        keyboardDetector = new KeyboardVisibilityDetector(getActivity().getWindow().getDecorView());
        // When the keyboard opens while the toggle is checked, hideEmojiPanel unchecks it, which
        // runs the toggle listener's unchecked branch; the panel ends hidden and the toggle
        // unchecked.
        keyboardDetector.addListener(new KeyboardVisibilityDetector.KeyboardListener() {
            @Override
            public void onKeyboardShown(int keyboardHeight) {
                hideEmojiPanel();
            }

            @Override
            public void onKeyboardHidden() {

            }
        });
    }

    View.OnClickListener emojiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the EmojiItem set in onBindViewHolder; the name "OK" is inserted as
            // "[OK]".
            EmojiItem item = (EmojiItem) view.getTag();
            String text = item.text;
            insertEmoji(getActivity(), item.resId, '[' + text + ']', inputEditText);
        }
    };

    /**
     * Called before dismissing after a send, so neither the keyboard nor the panel stays open.
     */
    public void hideInputAndEmoji() {
        hideEmojiPanel();
        hideKeyboard();
    }

    public void hideEmojiPanel() {
        emojiContainer.setVisibility(View.GONE);
        emojiToggle.setChecked(false);
    }

    /**
     * hide soft keyboard
     */
    public void hideKeyboard() {
        // Hides the keyboard by the editor's window token, so the editor must be attached to a
        // window.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0 /* flags */);
    }

    public void setInputListener(CommentSubmitListener inputListener) {
        // Held only in a field and cleared in onDetach, so it must be set again after the fragment
        // reattaches.
        submitListener = inputListener;
    }

    public void showKeyboard() {
        // After onDetach there is no activity to ask for the input method service, so the call
        // does nothing.
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(inputEditText, 0);
        }
    }

    public void focusAndShowKeyboard() {
        // Focus comes first so the keyboard opened next targets the editor.
        inputEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Pairs a drawable id with its name; the enclosing class reads the private fields directly.
     */
    class EmojiItem {
        private int resId;
        private String text;

        public EmojiItem(int resId, String text) {
            this.resId = resId;
            this.text = text;
        }
    }

    class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder> {
        @Override
        public EmojiAdapter.EmojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.emoji_image, parent, false);
            return new EmojiViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EmojiAdapter.EmojiViewHolder holder, int position) {
            EmojiItem item = emojiItems.get(position);
            holder.imageView.setImageResource(item.resId);
            holder.imageView.setTag(item);
            holder.imageView.setOnClickListener(emojiClickListener);
        }

        @Override
        public int getItemCount() {
            return emojiItems == null ? 0 : emojiItems.size();
        }

        class EmojiViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            public EmojiViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.iv_emoji);
            }
        }
    }

    /**
     * 点击事件
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The content includes bracketed emoji names. Empty text only shows a toast and keeps
            // the dialog open; otherwise the listener, if set, gets the text before the keyboard
            // and panel are hidden and the dialog is dismissed, allowing state loss.
            String content = inputEditText.getText().toString();
            if (TextUtils.isEmpty(content)) {
                Toast.makeText(getActivity(), R.string.input_empty, Toast.LENGTH_SHORT).show();
            } else {
                if (submitListener != null) {
                    submitListener.onSubmit(content);
                }
                hideInputAndEmoji();
                dismissAllowingStateLoss();
            }
        }
    };

    /**
     * Receives the editor's plain text, with emojis in their bracketed form.
     */
    public interface CommentSubmitListener {

        void onSubmit(String content);
    }

    /**
     * Infers keyboard visibility from how much of the window's root height lies outside the
     * visible display frame, reporting only changes of state.
     */
    public static class KeyboardVisibilityDetector implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Listeners are called in the order they were added; null entries are skipped.
         */
        private final List<KeyboardListener> listeners = new LinkedList<>();
        private final View rootView;
        /**
         * The last reported state; listeners hear only when the computed state differs from it.
         */
        private boolean keyboardVisible;

        public KeyboardVisibilityDetector(View rootView) {
            this(rootView, false);
        }

        public KeyboardVisibilityDetector(View rootView, boolean initiallyVisible) {
            this.rootView = rootView;
            this.keyboardVisible = initiallyVisible;
            // Registers itself as soon as it is built, so the owner must remove it from this
            // view's tree observer.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        public void addListener(KeyboardListener listener) {
            listeners.add(listener);
        }

        @Override
        public void onGlobalLayout() {
            final Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            final int screenHeight = rootView.getRootView().getHeight();
            int heightDiff = screenHeight - (r.bottom - r.top);
            boolean visible = heightDiff > screenHeight / 3;
            if (!keyboardVisible && visible) {
                keyboardVisible = true;
                notifyKeyboardShown(heightDiff);
            } else if (keyboardVisible && !visible) {
                keyboardVisible = false;
                notifyKeyboardHidden();
            }
        }

        private void notifyKeyboardShown(int heightDiff) {
            for (KeyboardListener listener : listeners) {
                if (listener != null) {
                    listener.onKeyboardShown(heightDiff);
                }
            }
        }

        private void notifyKeyboardHidden() {
            for (KeyboardListener listener : listeners) {
                if (listener != null) {
                    listener.onKeyboardHidden();
                }
            }
        }

        public interface KeyboardListener {

            void onKeyboardShown(int kbHeight);

            void onKeyboardHidden();
        }
    }
}
