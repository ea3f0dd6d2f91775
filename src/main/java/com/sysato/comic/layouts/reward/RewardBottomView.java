/*
 * Inflates a row of four image items and tags them 0 to 3, so that one shared click listener can
 * tell which item was tapped from getTag().
 */
package com.sysato.comic.layouts.reward;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.book.fiction.R;

/**
 * 奖励界面的底部区域view，主要是一排元素，用于显示默认的奖励额度及自定义额度tab
 */
public class RewardBottomView extends FrameLayout {

    /**
     * 以下4个为单个额度的UI
     */
    private ImageView lessItem;
    private ImageView mediumItem;
    private ImageView maxItem;
    private ImageView selfItem;

    public RewardBottomView(@NonNull Context context) {
        this(context, null);
    }

    public RewardBottomView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.reward_bottom_dialog_layout, this);

        this.lessItem = findViewById(R.id.reward_dialog_less_item);
        this.mediumItem = findViewById(R.id.reward_dialog_medium_item);
        this.maxItem = findViewById(R.id.reward_dialog_max_item);
        this.selfItem = findViewById(R.id.reward_dialog_self_item);

        // The tags are autoboxed Integers, so a listener reading getTag() gets an Integer back.
        this.lessItem.setTag(0);
        this.mediumItem.setTag(1);
        this.maxItem.setTag(2);
        this.selfItem.setTag(3);
    }

    /**
     * 设置事件监听
     */
    public void setItemClickListener(OnClickListener listener) {
        // The same listener goes on all four items; passing null clears all of them.
        this.lessItem.setOnClickListener(listener);
        this.mediumItem.setOnClickListener(listener);
        this.maxItem.setOnClickListener(listener);
        this.selfItem.setOnClickListener(listener);
    }
}
