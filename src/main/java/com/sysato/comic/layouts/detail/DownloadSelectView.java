/*
 * Wraps an inflated title and icon as a selectable cell in a download picker. The overridden
 * setSelected restyles the title's background and text color for the selected and normal states,
 * and the other state methods build on it. Each show*Icon method first clears selection, then
 * shows the icon with an unlocked, locked or VIP-locked image. setCompletedState and
 * setDownloadSuccess also disable the view.
 */
package com.sysato.comic.layouts.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;

public class DownloadSelectView extends FrameLayout {
    private TextView titleView;
    private ImageView iconView;
    public DownloadSelectView(Context context) {
        this(context, null);
    }

    public DownloadSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true makes the layout's views children of this frame, so the
        // lookups below find them inside it.
        LayoutInflater.from(context).inflate(R.layout.layout_download_select_view, this, true);
        titleView = (TextView) findViewById(R.id.download_select_view_text);
        iconView = (ImageView) findViewById(R.id.download_select_view_image);
    }

    /**
     * Removes both the image and the space the icon takes up.
     */
    public void hideIcon(){
        iconView.setImageDrawable(null);
        iconView.setVisibility(GONE);
    }
    /**
     * The view is selected but disabled, so the title keeps the selected styling that setSelected
     * applies.
     */
    public void setCompletedState() {
        setEnabled(false);
        setSelected(true);
    }
    /**
     * true picks the unlocked image and false the lock image. showLockIcon and showLockStateIcon
     * below use the same mapping.
     */
    public void showUnlockIcon(boolean unlock){
        setSelected(false);
        iconView.setVisibility(VISIBLE);
        if(unlock){
            iconView.setImageResource(R.drawable.episode_item_unlock);
        }else{
            iconView.setImageResource(R.drawable.episode_item_lock);
        }
    }

    public void showLockIcon(boolean read) {
        setSelected(false);
        iconView.setVisibility(VISIBLE);
        if(read){
            iconView.setImageResource(R.drawable.episode_item_unlock);
        }else{
            iconView.setImageResource(R.drawable.episode_item_lock);
        }
    }

    public void showLockStateIcon(boolean read) {
        setSelected(false);
        iconView.setVisibility(VISIBLE);
        if(read){
            iconView.setImageResource(R.drawable.episode_item_unlock);
        }else{
            iconView.setImageResource(R.drawable.episode_item_lock);
        }
    }

    /**
     * When unread, an episode_type of 1 gets the read VIP lock and any other value gets the video
     * VIP lock. The two methods after this one map the same way.
     */
    public void showVipLockIcon(boolean read,int episode_type) {
        setSelected(false);
        iconView.setVisibility(VISIBLE);
        if(read){
            iconView.setImageResource(R.drawable.episode_item_unlock);
        }else{
            if(episode_type==1){
                iconView.setImageResource(R.drawable.episode_item_read_vip_lock);
            }else{
                iconView.setImageResource(R.drawable.episode_item_video_vip_lock);
            }
        }
    }

    public void showVipLockStateIcon(boolean read,int episode_type) {
        setSelected(false);
        iconView.setVisibility(VISIBLE);
        if(read){
            iconView.setImageResource(R.drawable.episode_item_unlock);
        }else{
            if(episode_type==1){
                iconView.setImageResource(R.drawable.episode_item_read_vip_lock);
            }else{
                iconView.setImageResource(R.drawable.episode_item_video_vip_lock);
            }
        }
    }

    public void showVipLockAltIcon(boolean read, int episode_type) {
        setSelected(false);
        iconView.setVisibility(VISIBLE);
        if(read){
            iconView.setImageResource(R.drawable.episode_item_unlock);
        }else{
            if(episode_type==1){
                iconView.setImageResource(R.drawable.episode_item_read_vip_lock);
            }else{
                iconView.setImageResource(R.drawable.episode_item_video_vip_lock);
            }
        }
    }

    /**
     * setSelected(false) runs first because it sets the normal background, and the success
     * background set afterwards replaces it. In the opposite order the normal style would win.
     */
    public void setDownloadSuccess() {
        setSelected(false);
        setEnabled(false);
        titleView.setBackgroundResource(R.drawable.download_select_success_bg);
        titleView.setTextColor(getResources().getColor(R.color.gray_text_color));
    }

    /**
     * Every selection change, including those from the state methods above, restyles the title
     * here.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            titleView.setBackgroundResource(R.drawable.download_item_selected_bg);
            titleView.setTextColor(getResources().getColor(R.color.read_white_color));
        } else {
            titleView.setBackgroundResource(R.drawable.download_view_normal);
            titleView.setTextColor(getResources().getColor(R.color.black_text_color));
        }
    }
    /**
     * Requests a new layout so the frame is measured again for the new text.
     */
    public void setText(String text){
        titleView.setText(text);
        requestLayout();
    }
}
