/*
 * Shows a stack of message rows over other content: setItems rebuilds one PushMessageView per
 * item, and removeItemById slides one row up out of sight before detaching it. The click and close
 * listeners are handed to each row when it is built, so they must be set before setItems for new
 * rows to report taps.
 */
package com.sysato.comic.layouts.push;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sysato.comic.logics.push.PushClickListener;
import com.sysato.comic.logics.push.PushCloseListener;
import com.sysato.comic.models.pushmessage.PushMessagesDataResult.PushMessageItem;
import com.sysato.comic.models.pushmessage.PushMessagesDataResult.PushMessageItemContent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 显示全局的通知。
 * 管理非固定位置的所有消息展示
 */
public class PushMessageFrameLayout extends FrameLayout {
    private Context context;
    private PushClickListener clickListener;
    private PushCloseListener closeListener;
    /**
     * Rows not yet dismissed; a row leaves this list at once on removal but stays a child view
     * until its slide-out ends.
     */
    private ArrayList<PushMessageView> itemViews = new ArrayList<PushMessageView>();

    public PushMessageFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setBackgroundColor(Color.TRANSPARENT);
    }

    private void addItemView(PushMessageItem item) {
        PushMessageView itemView = new PushMessageView(context);
        itemView.setBgColor(item.bgColor);
        PushMessageItemContent[] contents = item.contents;
        // setIcon must run before setContents, which subtracts the icon drawable's width from the
        // room left for text.
        itemView.setIcon(item);
        itemView.setContents(contents, item.textColor);
        // The row's click handler reads the item back from this tag; the view id is what
        // removeItemById matches.
        itemView.setTag(item);
        itemView.setId(item.id);
        itemView.setClickListener(clickListener);
        itemView.setCloseListener(closeListener);
        addView(itemView);
        itemViews.add(itemView);
    }

    private void dismissView(final View view) {
        view.clearAnimation();
        // Animates from 0 to top minus bottom, i.e. minus the row's height, so a 120 px row slides
        // up by 120 px.
        ObjectAnimator a=ObjectAnimator.ofFloat(view, "translationY", 0.0f,
                view.getTop() - view.getBottom());
        a.setDuration(400L);//设置动画时间：毫秒
        a.start();
        a.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                removeView(view);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public void setItems(ArrayList<PushMessageItem> items) {
        itemViews.clear();
        removeAllViews();
        // Walks backwards so the first item is added last and, since FrameLayout draws later
        // children over earlier ones, ends up on top; null entries are skipped.
        for(int i = items.size() - 1; i >= 0; i--) {
            PushMessageItem item = items.get(i);
            if(item != null) {
                addItemView(item);
            }
        }
    }

    public void removeItemById(int id) {
        Iterator<PushMessageView> iterator = itemViews.iterator();
        while(iterator.hasNext()) {
            PushMessageView itemView = iterator.next();
            // Only the first row with a matching id is dismissed; an unknown id does nothing.
            if(id == itemView.getId()) {
                dismissView(itemView);
                iterator.remove();
                break;
            }
        }
    }

    public void setClickListener(PushClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setCloseListener(PushCloseListener closeListener) {
        this.closeListener = closeListener;
    }
}
