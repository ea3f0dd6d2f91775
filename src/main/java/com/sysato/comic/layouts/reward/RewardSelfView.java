/*
 * Builds a panel for picking a custom reward amount: a square tile at the top right, an arrow
 * under it, and a background panel holding subtract and add buttons around an edit field, with a
 * confirm button below. A tap on add or subtract changes the amount by 10. Holding either button
 * repeats the step every 100 ms through a Handler until the touch lifts. Subtracting never goes
 * below 1000, and a tap on an empty field sets it to 1000. onMeasure computes all geometry once
 * from the screen width and dimension resources, and onLayout places each child in its stored
 * rect. initHandler must run before any long press, because the long-click listeners post to
 * handler without a null check.
 */
package com.sysato.comic.layouts.reward;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

import java.lang.ref.WeakReference;

/**
 * 用于自选奖励额的view
 */

public class RewardSelfView extends BaseLayout {

    /**
     * 长按加、减的消息
     */
    private static final int MSG_ADD = 1;
    /**
     * Message codes for the repeating add and subtract; the touch listeners remove them by code to
     * stop the repeat.
     */
    private static final int MSG_SUB = 2;

    /**
     * 较小的间距
     */
    private int smallPadding;

    /**
     * landscapePadding sets the content's side margins; selfBgPadding is taken off each side of
     * the content to size the confirm button.
     */
    private int landscapePadding;
    private int selfBgPadding;
    /**
     * Sizes computed once in onMeasure and applied to the children on every pass.
     */
    private int selectedWidth;
    private int selectedHeight;
    private int arrowWidth;
    private int arrowHeight;
    private int contentWidth;
    private int confirmWidth;
    private int confirmHeight;

    private int mainBgHeight;

    private int addWidth;
    private int addHeight;
    private int subWidth;
    private int subHeight;
    private int editWidth;
    private int editHeight;

    /**
     * add、sub的rect
     */
    private Rect addRect;
    private Rect subRect;
    private Rect editRect;

    private ImageView selectedView;
    private ImageView tipsArrowView;
    private ImageView mainBgView;
    private EditText editView;
    private ImageView addView;
    private ImageView subView;

    private TextView confirmView;

    private Rect selectedRect;
    private Rect arrowRect;
    private Rect mainBgRect;
    private Rect confirmRect;

    /**
     * 长按时连续加减额度的处理
     */
    private Handler handler;

    public RewardSelfView(Context context) {
        this(context, null);
    }

    public RewardSelfView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Left empty: screenWidth is read in onMeasure instead.
     */
    @Override
    public void initAttributes(Context context) {

    }

    @Override
    public void initListeners(Context context) {
        Resources resources = context.getResources();
        smallPadding = (int) resources.getDimension(R.dimen.padding_very_small);
        landscapePadding = (int) resources.getDimension(R.dimen.reward_landscape_padding);
        selfBgPadding = (int) resources.getDimension(R.dimen.reward_self_bg_in_landscape_padding);
    }

    @Override
    public void initRects(Context context) {
        selectedRect = new Rect();
        arrowRect = new Rect();
        mainBgRect = new Rect();

        addRect = new Rect();
        subRect = new Rect();
        editRect = new Rect();

        confirmRect = new Rect();
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.reward_self_dialog_view, this);

        selectedView = (ImageView) findViewById(R.id.self_selected_view);
        tipsArrowView = (ImageView) findViewById(R.id.self_tips_arrow_view);
        mainBgView = (ImageView) findViewById(R.id.self_main_bg_view);
        addView = (ImageView) findViewById(R.id.self_add_view);
        addView.setEnabled(true);
        addView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The first repeat is posted 100 ms after the long press; handler is null until
                // initHandler runs, so a long press before that throws.
                handler.sendEmptyMessageDelayed(MSG_ADD, 100);
                // Returning false leaves the long press unconsumed, so the click listener also
                // runs on release and adds one more step.
                return false;
            }
        });
        addView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Lifting or cancelling the touch removes the pending repeat, which ends the chain
                // that adjustAmount keeps rescheduling.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    handler.removeMessages(MSG_ADD);
                }
                // Returning false lets the view's own touch handling go on detecting clicks and
                // long presses.
                return false;
            }
        });
        addView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // parseInt throws if the text is not a decimal int, including values out of int
                // range.
                String rewardStr = editView.getText().toString();

                int currentValue;
                if (!TextUtils.isEmpty(rewardStr)) {
                    int reward = Integer.parseInt(rewardStr);
                    // A tap adds 10 and re-enables subtract, which starts disabled.
                    currentValue = reward + 10;
                    if (!subView.isEnabled()) {
                        subView.setEnabled(true);
                    }
                } else {
                    // An empty field jumps to the 1000 minimum instead of adding.
                    currentValue = 1000;
                }
                editView.setText(String.valueOf(currentValue));
                // Keeps the cursor at the end of the new text.
                editView.setSelection(editView.getText().toString().length());
            }
        });

        subView = (ImageView)findViewById(R.id.self_sub_view);
        // Subtract starts disabled; an add click enables it, and a subtract click that reaches the
        // 1000 floor disables it again.
        subView.setEnabled(false);
        subView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                handler.sendEmptyMessageDelayed(MSG_SUB, 100);
                return false;
            }
        });
        subView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    handler.removeMessages(MSG_SUB);
                }
                return false;
            }
        });
        subView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String rewardStr = editView.getText().toString();

                int currentValue;
                if (!TextUtils.isEmpty(rewardStr)) {
                    int reward = Integer.parseInt(rewardStr);
                    currentValue = reward - 10;
                    // Example: 1005 - 10 = 995 is raised to 1000 and subtract is disabled; 1500
                    // becomes 1490 and subtract stays enabled.
                    if (currentValue < 1000) {
                        currentValue = 1000;
                        editView.setText(String.valueOf(currentValue));
                        subView.setEnabled(false);
                    } else {
                        editView.setText(String.valueOf(currentValue));
                    }
                } else {
                    currentValue = 1000;
                    editView.setText(String.valueOf(currentValue));
                }
                editView.setSelection(editView.getText().toString().length());
            }
        });

        // Assigned after the listeners above, which read editView only when they fire.
        editView = (EditText) findViewById(R.id.self_edit_view);
        // Moves the cursor to the end of any preset text.
        editView.setSelection(editView.getText().toString().length());
        confirmView = (TextView) findViewById(R.id.self_confirm_view);
    }

    public String getSelfRewardStr() {
        return editView.getText().toString();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The arguments are ignored; each child goes into its rect from onMeasure.
        layoutView(mainBgView, mainBgRect);
        layoutView(selectedView, selectedRect);
        layoutView(tipsArrowView, arrowRect);
        layoutView(addView, addRect);
        layoutView(subView, subRect);
        layoutView(editView, editRect);
        layoutView(confirmView, confirmRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The geometry is computed once while viewHeight is still zero; the children are still
        // measured on every pass below.
        if (screenWidth == 0 || viewHeight == 0) {
            // screenWidth comes from the resource display metrics here, since initAttributes
            // leaves it unset.
            screenWidth = context.getResources().getDisplayMetrics().widthPixels;

            // 横向屏幕总padding
            int totalPadding = (int)context.getResources().getDimension(R.dimen.reward_landscape_padding);
            // A quarter of the width left after five paddings: 1080 px with a 20 px padding gives
            // (1080 - 100) / 4 = 245, and the tile is square.
            selectedWidth = (screenWidth - totalPadding * 5) >> 2;

            selectedHeight = selectedWidth;

            arrowWidth = (int)context.getResources().getDimension(R.dimen.reward_self_tip_arrow_width);
            arrowHeight = (int)context.getResources().getDimension(R.dimen.reward_self_tip_arrow_height);

            // Example: landscapePadding 20 gives contentWidth 1040 and, at the 876:446 ratio,
            // mainBgHeight 1040 * 446 / 876 = 529 in integer arithmetic.
            contentWidth = screenWidth - (landscapePadding << 1);
            // 背景宽高比 876:446
            mainBgHeight = contentWidth * 446 / 876;

            int computeSize = (int)context.getResources().getDimension(R.dimen.reward_self_compute_size);
            addWidth = computeSize;
            addHeight = computeSize;
            subWidth = computeSize;
            subHeight = computeSize;

            editWidth = (int)context.getResources().getDimension(R.dimen.reward_self_edit_width);
            editHeight = (int)context.getResources().getDimension(R.dimen.reward_self_edit_height);

            // With selfBgPadding 40, confirmWidth is 960 and confirmHeight is 960 * 131 / 651 =
            // 193.
            confirmWidth = contentWidth - (selfBgPadding << 1);
            // 确认按钮宽高比 651:131
            confirmHeight = confirmWidth * 131 / 651;

            // The children end at mainBgRect.bottom, so smallPadding is left empty at the bottom
            // of the view.
            viewHeight = smallPadding + selectedHeight + arrowHeight + mainBgHeight;

            // The tile's right edge lines up with the content's right edge: 1080 - 40 / 2 = 1060,
            // giving left 815 for a 245 px tile.
            selectedRect.right = screenWidth - ((screenWidth - contentWidth) >> 1);
            selectedRect.left = selectedRect.right - selectedWidth;
            selectedRect.top = 0;
            selectedRect.bottom = selectedHeight;

            // The arrow starts 11 px (20 * 0.55, truncated) left of the tile's centre: centre (815
            // + 1060) / 2 = 937 gives left 926.
            arrowRect.left = ((selectedRect.left + selectedRect.right) >> 1) - (int)(20 * 0.55f);
            arrowRect.right = arrowRect.left + arrowWidth;
            arrowRect.top = selectedRect.bottom;
            arrowRect.bottom = arrowRect.top + arrowHeight;

            // The background is centred horizontally and starts at the arrow's bottom.
            mainBgRect.left = (screenWidth - contentWidth) >> 1;
            mainBgRect.right = mainBgRect.left + contentWidth;
            mainBgRect.top = arrowRect.bottom;
            mainBgRect.bottom = mainBgRect.top + mainBgHeight;

            // The background height left after the confirm and edit heights is split into three
            // equal gaps; one sits under the confirm button and one between it and the button row.
            int bottomMargin = (mainBgHeight - confirmHeight - editHeight) / 3;

            confirmRect.left = (screenWidth - confirmWidth) >> 1;
            confirmRect.right = confirmRect.left + confirmWidth;
            confirmRect.bottom = mainBgRect.bottom - bottomMargin;
            confirmRect.top = confirmRect.bottom - confirmHeight;

            // Subtract sits at the confirm button's left edge, one gap above it.
            subRect.left = confirmRect.left;
            subRect.right = subRect.left + subWidth;
            subRect.bottom = confirmRect.top - bottomMargin;
            subRect.top = subRect.bottom - subHeight;

            // Add mirrors subtract at the right edge; subWidth equals addWidth because both come
            // from computeSize.
            addRect.right = confirmRect.right;
            addRect.left = addRect.right - subWidth;
            addRect.bottom = subRect.bottom;
            addRect.top = subRect.top;

            // Centres the edit field between subtract and add, with leftMargin of space on each
            // side.
            int leftMargin = (confirmWidth - (addWidth << 1) - editWidth) >> 1;
            editRect.left = confirmRect.left + addWidth + leftMargin;
            editRect.right = editRect.left + editWidth;
            // Vertically the edit field takes the button row's top and bottom.
            editRect.top = subRect.top;
            editRect.bottom = subRect.bottom;
        }

        // Runs on every pass with the cached sizes.
        measureView(selectedView, selectedWidth, selectedHeight);
        measureView(tipsArrowView, arrowWidth, arrowHeight);
        measureView(addView, addWidth, addHeight);
        measureView(subView, subWidth, subHeight);
        measureView(editView, editWidth, editHeight);
        measureView(mainBgView, contentWidth, mainBgHeight);
        measureView(confirmView, confirmWidth, confirmHeight);
        // The measured size is always screenWidth by viewHeight, ignoring both specs.
        setMeasuredDimension(screenWidth, viewHeight);
    }

    public void initHandler() {
        // Created once. Handler's no-argument constructor binds it to the calling thread's Looper,
        // so this must be called on a thread that has one, such as the main thread.
        if (handler == null) {
            handler = new MessageHandler(this);
        }
    }

    public void setConfirmClickListener(OnClickListener listener) {
        confirmView.setOnClickListener(listener);
    }

    /**
     * Each message steps the amount by 10 and posts the same code again 100 ms later, so holding a
     * button repeats until the touch listener removes the message.
     */
    private void adjustAmount(Message msg) {
        switch (msg.what) {
            case MSG_ADD:
                String rewardStr = editView.getText().toString();
                int currentValue;
                // Empty text ends the add chain without posting again.
                if (!TextUtils.isEmpty(rewardStr)) {
                    int reward = Integer.parseInt(rewardStr);
                    currentValue = reward + 10;

                    editView.setText(String.valueOf(currentValue));
                    editView.setSelection(editView.getText().toString().length());
                    handler.sendEmptyMessageDelayed(MSG_ADD, 100);
                }
                break;
            case MSG_SUB:
                String priceStr = editView.getText().toString();
                int currentPrice;
                if (!TextUtils.isEmpty(priceStr)) {
                    int price = Integer.parseInt(priceStr);
                    // parseInt throws for text that is not a decimal int.
                    currentPrice = price - 10;
                    // 额度最少为 1000
                    if (currentPrice < 1000) {
                        currentPrice = 1000;
                    }

                    editView.setText(String.valueOf(currentPrice));
                    editView.setSelection(editView.getText().toString().length());
                    // Still reposts at the floor, so the field stays at 1000 until the touch ends.
                    handler.sendEmptyMessageDelayed(MSG_SUB, 100);
                }
                break;
        }
    }

    /**
     * Static, with only a weak reference to the view, so queued messages do not keep a discarded
     * view reachable; once the view is collected, messages are dropped.
     */
    private static class MessageHandler extends Handler {

        private WeakReference<View> viewRef;

        private MessageHandler(View view) {
            viewRef = new WeakReference<View>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (viewRef != null) {
                View view = viewRef.get();
                if (view != null) {
                    ((RewardSelfView)view).adjustAmount(msg);
                }
            }
        }
    }
}
