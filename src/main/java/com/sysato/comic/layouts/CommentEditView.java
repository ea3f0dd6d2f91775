/*
 * A white comment input bar: an emoji-capable edit box with a send icon on its right, an underline
 * image beneath the edit box, and a one-pixel shade strip along the top. onMeasure computes every
 * child's size and rectangle once and caches them in fields. They are recomputed only while
 * screenWidth or viewHeight is zero; onLayout just places children at the cached rectangles. The
 * edit box height follows its line count, capped at five. A text watcher notices line-count
 * changes and calls resetLayout so the bar can be sized again. Callers read the text and attach
 * click listeners through the public methods.
 */
package com.sysato.comic.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;

import androidx.annotation.StringRes;

import com.book.fiction.R;
import com.bravovio.emojikeyboard.ui.widget.EmoticonsEditText;

public class CommentEditView extends BaseLayout {

    private ImageView editLineView;
    private ImageView sendView;
    private EmoticonsEditText editText;
    private ImageView lineShadeView;

    private Rect sendRect;
    private Rect editTextRect;
    private Rect editLineRect;
    private Rect lineShadeRect;

    private int sendWidth;
    private int editWidth;
    private int sendHeight;
    private int editHeight;
    private int editLineHeight;
    private int editLineWidth;
    private int contentWidth;
    private int shadeHeight;

    /**
     * Line count the cached heights are based on. It is written by the text watcher (only values
     * up to 5), by onMeasure (capped at 5) and by setEditViewLine.
     */
    private int lineCount = 1;
    private int paddingLarge;
    private int padding12;

    public CommentEditView(Context context) {
        this(context, null);
    }

    public CommentEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public void initAttributes(Context context) {

    }

    @Override
    public void initListeners(Context context) {
        // onMeasure computes all offsets from these paddings, so they must be loaded before the
        // first measure pass.
        paddingLarge = (int) context.getResources().getDimension(R.dimen.padding_large);
        padding12 = (int) context.getResources().getDimension(R.dimen.padding_12_size);
    }

    @Override
    public void initRects(Context context) {
        sendRect = new Rect();
        editTextRect = new Rect();
        editLineRect = new Rect();
        lineShadeRect = new Rect();
    }

    @Override
    public void initViews(Context context) {

        LayoutInflater.from(context).inflate(R.layout.comment_edit_view, this);

        editLineView = (ImageView) findViewById(R.id.comment_edit_line_view);
        sendView = (ImageView) findViewById(R.id.send_tv);
        editText = (EmoticonsEditText) findViewById(R.id.editor_et);
        lineShadeView = (ImageView)findViewById(R.id.line_shade_view);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Forwards each change to the EmoticonsEditText's own onTextChanged.
                editText.onTextChanged(s,start,before,count);
            }

            @Override
            public void afterTextChanged(Editable s) {

                // This local shadows the field, hence the CommentEditView.this qualifier below.
                int lineCount = editText.getLineCount();
                // Relayout happens only when the count changes and stays at 5 or less. Growing
                // from 5 to 6 lines keeps the field at 5 and triggers nothing, so the box stops
                // growing and scrolls instead.
                if( CommentEditView.this.lineCount != lineCount && lineCount <= 5){
                    CommentEditView.this.lineCount = lineCount;
                    resetLayout();
                }
            }

        });

    }
    public String getEditTextToString() {
        return editText.getText().toString();
    }

    public EmoticonsEditText getEditView() {
        return editText;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutView(sendView, sendRect);
        layoutView(editLineView, editLineRect);
        layoutView(editText, editTextRect);
        layoutView(lineShadeView, lineShadeRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Rebuilds the cached geometry only when a size is missing; otherwise the cached sizes
        // below are reused.
        if (screenWidth == 0 || viewHeight == 0) {
            screenWidth = MeasureSpec.getSize(widthMeasureSpec);

            measureUnspecified(sendView);
            sendWidth = sendView.getMeasuredWidth();
            sendHeight = sendView.getMeasuredHeight();
            // The width left after three large paddings and the send icon. For example, 1080 − 3 ×
            // 30 − 90 = 900.
            editWidth = screenWidth - (paddingLarge * 3) - sendWidth;

            editText.measure(MeasureSpec.makeMeasureSpec(editWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Height of one line: the measured height divided by the line count, e.g. 150 px over
            // 3 lines gives 50.
            int eachLineHeight = editText.getMeasuredHeight() / editText.getLineCount();
            contentWidth = screenWidth;
            shadeHeight = 1;

            measureUnspecified(editLineView);
            editLineWidth = editWidth;
            editLineHeight = editLineView.getMeasuredHeight();

            // the edit box grows with its line count
            this.lineCount = Math.min(this.editText.getLineCount(), 5);
            // A single line is given the send icon's height and centred vertically. For example,
            // with send 90, underline 4, padding12 24 and shade 1, viewHeight = 90 + 4 + 48 + 1 =
            // 143.
            if (lineCount == 1) {
                editHeight = sendHeight;
                viewHeight = editHeight + editLineHeight + (padding12 <<1 ) + shadeHeight;
                editText.setGravity(Gravity.CENTER_VERTICAL);
            }
            else{
                // With more lines, the edit height is lines × line height, and text starts at the
                // top.
                editHeight = eachLineHeight * this.lineCount;
                viewHeight = editLineHeight + (padding12 <<1 ) + shadeHeight + eachLineHeight * this.lineCount;
                editText.setGravity(Gravity.TOP);
            }

            sendRect.right = screenWidth - paddingLarge;
            sendRect.left = sendRect.right - sendWidth;

            // Rectangles stack upward from the bottom: the send icon ends padding12 plus the
            // underline height above the bottom, the underline starts where the send icon ends,
            // and the edit box ends where the underline starts.
            sendRect.bottom = viewHeight - padding12 - editLineHeight;
            sendRect.top = sendRect.bottom - sendHeight;

            editLineRect.left = paddingLarge;
            editLineRect.right = paddingLarge + editLineWidth;

            editLineRect.top = sendRect.bottom;
            editLineRect.bottom = editLineRect.top + editLineHeight;

            editTextRect.left = paddingLarge;
            editTextRect.right = paddingLarge + editWidth;

            editTextRect.bottom = editLineRect.top;
            editTextRect.top = editTextRect.bottom - editHeight;

            // The shade strip spans the full width at the very top of the bar.
            lineShadeRect.left = 0;
            lineShadeRect.right = contentWidth;
            lineShadeRect.top = 0;
            lineShadeRect.bottom = lineShadeRect.top + shadeHeight;

        }

        // Children are re-measured on every pass, even when only the cached sizes are reused.
        measureView(editText, editWidth, editHeight);
        measureView(sendView, sendWidth, sendHeight);
        measureView(editLineView, editLineWidth, editLineHeight);
        measureView(lineShadeView, contentWidth, shadeHeight);

        setMeasuredDimension(screenWidth, viewHeight);
    }

    public void setEditClickListener(OnClickListener listener) {
        this.editText.setOnClickListener(listener);
    }

    public void setEditTextHint(@StringRes int hintId) {
        // Clears existing text so the new hint is visible.
        editText.setText("");
        editText.setHint(hintId);
    }

    /**
     * Updates only the field and does not measure again. onMeasure overwrites it from the edit
     * box's real line count the next time it rebuilds the geometry.
     */
    public void setEditViewLine(int lines){
        lineCount = lines;
    }

    public void setSendClickListener(OnClickListener listener) {
        sendView.setOnClickListener(listener);
    }
}
