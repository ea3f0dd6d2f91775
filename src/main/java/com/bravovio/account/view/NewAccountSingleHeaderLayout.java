/*
 * Builds a header as a centered column of a name, a circular avatar, an account text and an action
 * text, inflated from a layout resource. computeSizes, run from the base measure pass, takes each
 * text's natural size, makes the avatar a square scaled to screen width, and sets the header to
 * full screen width and a share of screen height. layoutChildren then stacks the rects top down,
 * and onLayout applies them after onMeasure forces the same sizes on the children.
 */
package com.bravovio.account.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.bravovio.account.AccountIds;
import com.bravovio.account.AccountLayouts;

import de.hdodenhof.circleimageview.CircleImageView;

public class NewAccountSingleHeaderLayout extends ScaledViewGroup {
    public TextView nameText;
    public CircleImageView avatar;
    public TextView accountText;
    public TextView actionText;

    private int nameWidth;
    private int nameHeight;
    private int avatarWidth;
    private int avatarHeight;
    private int accountWidth;
    private int accountHeight;
    private int actionWidth;
    private int actionHeight;

    private Rect nameRect;
    private Rect avatarRect;
    private Rect accountRect;
    private Rect actionRect;

    private int gap;

    public NewAccountSingleHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(AccountLayouts.layout_new_account_single_header, this);

        nameText = (TextView) findViewById(AccountIds.name_text);
        avatar = (CircleImageView) findViewById(AccountIds.avatar_image);
        accountText = (TextView) findViewById(AccountIds.subtitle_text);
        actionText = (TextView) findViewById(AccountIds.title_text);
    }

    @Override
    public void initRects() {
        nameRect = new Rect();
        avatarRect = new Rect();
        accountRect = new Rect();
        actionRect = new Rect();
    }

    @Override
    public void layoutChildren(boolean changed, int l, int t, int r, int b) {
        // 居中排列
        nameRect.left = (measuredWidth - nameWidth) / 2;
        nameRect.right = nameRect.left + nameWidth;
        // Vertical rhythm: two gaps above the name, two between name, avatar and account text, and
        // one before the action text. With gap 16 and a 40 pixel name, the name spans 32 to 72 and
        // the avatar starts at 104.
        nameRect.top = gap * 2;
        nameRect.bottom = nameRect.top + nameHeight;

        avatarRect.left = (measuredWidth - avatarWidth) / 2;
        avatarRect.right = avatarRect.left + avatarWidth;
        avatarRect.top = nameRect.bottom + gap * 2;
        avatarRect.bottom = avatarRect.top + avatarHeight;

        accountRect.left = (measuredWidth - accountWidth) / 2;
        accountRect.right = accountRect.left + accountWidth;
        accountRect.top = avatarRect.bottom + gap * 2;
        accountRect.bottom = accountRect.top + accountHeight;

        actionRect.left = (measuredWidth - actionWidth) / 2;
        actionRect.right = actionRect.left + actionWidth;
        actionRect.top = accountRect.bottom + gap;
        actionRect.bottom = actionRect.top + actionHeight;
    }

    @Override
    public void computeSizes() {
        // spacingLarge is static and already loaded by the base constructor, so it holds a value
        // by the time it is read here.
        gap = spacingLarge;

        // Unconstrained measuring gives the natural one-line size; a text wider than the header
        // gets a negative left and overhangs both edges equally.
        measureToZero(nameText);
        nameWidth = nameText.getMeasuredWidth();
        nameHeight = nameText.getMeasuredHeight();

        // A 720 pixel wide screen gives 720 * 140 / 640 = 157 for both width and height.
        avatarWidth = screenWidth * 140 / 640;
        avatarHeight = avatarWidth;

        measureToZero(accountText);
        accountWidth = accountText.getMeasuredWidth();
        accountHeight = accountText.getMeasuredHeight();

        measureToZero(actionText);
        actionWidth = actionText.getMeasuredWidth();
        actionHeight = actionText.getMeasuredHeight();

        // Both sizes ignore the measure specs: a 1280 pixel tall screen gives 1280 * 374 / 1134 =
        // 422.
        measuredWidth = screenWidth;
        measuredHeight = screenHeight * 374 / 1134;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutView(nameText, nameRect);
        layoutView(avatar, avatarRect);
        layoutView(accountText, accountRect);
        layoutView(actionText, actionRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureExactly(nameText, nameWidth, nameHeight);
        measureExactly(avatar, avatarWidth, avatarHeight);
        measureExactly(accountText, accountWidth, accountHeight);
        measureExactly(actionText, actionWidth, actionHeight);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
