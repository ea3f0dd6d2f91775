package com.bravovio.emojikeyboard;

import com.book.fiction.R;

/**
 * View ids that CommentDialogActivity and EmoticonPageFragment look up in their layouts
 * (LayoutRes2). A custom layout passed to CommentDialogActivity must use these ids.
 */
public final class ViewIds {
    public static final int panelLayout = R.id.emoji_panel_layout;
    public static final int emojiCheckBox = R.id.emoji_check_box;
    public static final int editText = R.id.emoji_edit_text;
    public static final int submitButton = R.id.emoji_submit_button;
    public static final int tabLayout = R.id.emoji_tab_layout;
    public static final int viewPager = R.id.emoji_view_pager;
    public static final int dismissArea = R.id.emoji_dismiss_area;
    public static final int emojiGrid = R.id.emoji_grid;
    public static final int emojiIcon = R.id.emoji_icon;

    private ViewIds() {
    }
}
