/*
 * Builds and drives a purchase-options panel for one episode. The constructor looks up the child
 * views from the given root once. bind() then stores the listener, hides the item rows and,
 * switching on the info's feeType, fills only the rows that fee type uses. Each filled row gets a
 * click handler that builds a PayClickEvent with a numeric type code, passes it to the listener if
 * one is set, and sends an analytics report built from comicId, chapterId and buyType. bind() also
 * stores purchaseType, which showOptions and hideWithAnimation read to choose between the option
 * layout and the unsupported layout, so bind should run before either of them.
 */
package app.buy.ui;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.buy.BuyEpisodeInfoResult;

import analytics.AnalyticsUtil;
import analytics.LogDispatcher;
import app.selection.AppUtils;

/**
 * 购买选项视图组件
 */
public class PurchaseOptionsView {
    
    private View rootView;
    /**
     * Taken from rootView once and used for resources, animations and every analytics report.
     */
    private Context context;
    
    // 根布局
    private LinearLayout optionLayout;
    private ImageView icon;
    private TextView title;
    
    // 购买项布局
    private RelativeLayout miliLayout;
    private TextView miliTitle;
    private TextView miliPrice;
    private TextView miliOriginPrice;
    
    private RelativeLayout adLayout;
    private TextView adTitle;
    private TextView adPrice;
    
    private RelativeLayout allTotalLayout;
    private TextView allTotalPrice;
    
    private RelativeLayout packLayout;
    private TextView packTitle;
    private TextView packPrice;
    private TextView packOriginPrice;
    
    private RelativeLayout packTwoLayout;
    private TextView packTwoTitle;
    private TextView packTwoPrice;
    private TextView packTwoOriginPrice;
    
    private RelativeLayout vipFreeLayout;
    private TextView vipFreeTitle;
    
    private RelativeLayout vipExclusiveLayout;
    private TextView vipExclusiveTitle;
    private TextView vipExclusiveHint;
    
    private RelativeLayout autoPurchaseLayout;
    private Switch autoPurchaseSwitch;
    
    // 错误布局
    private LinearLayout errorLayout;
    private TextView errorText;
    private ImageView errorIcon;
    
    // 不支持布局
    private LinearLayout unsupportedLayout;
    private ImageView unsupportedIcon;
    private TextView unsupportedTitle;
    private TextView unsupportedText;
    
    /**
     * Read only at click time, when the analytics reports are built. Setting it after bind still
     * affects later clicks.
     */
    private int buyType;
    private int chapterId;
    private int comicId;
    /**
     * The feeType from the last bind with non-null info. A value of 6 makes showOptions and
     * hideWithAnimation use the unsupported layout. It starts at 0, so before any bind the option
     * layout is used.
     */
    private int purchaseType;
    
    /**
     * Replaced on every bind call, even when the info is null. Click handlers read this field when
     * the click happens, so a later bind redirects clicks on rows that were wired earlier.
     */
    private PurchaseListener listener;
    private UnsupportedListener unsupportedListener;
    
    /**
     * Looks up the child views from rootView once and keeps them for the object's lifetime.
     * findViewById returns null for an id the root lacks, so the root must contain every id used
     * here before any other method runs.
     */
    public PurchaseOptionsView(View rootView) {
        this.rootView = rootView;
        this.context = rootView.getContext();
        
        optionLayout = rootView.findViewById(R.id.purchase_option_layout);
        icon = rootView.findViewById(R.id.purchase_icon);
        
        LinearLayout purchaseItemLayout = rootView.findViewById(R.id.purchase_item_layout);
        title = rootView.findViewById(R.id.purchase_title);
        
        miliLayout = rootView.findViewById(R.id.purchase_mili_layout);
        miliTitle = rootView.findViewById(R.id.purchase_mili_title);
        miliPrice = rootView.findViewById(R.id.purchase_mili_price);
        miliOriginPrice = rootView.findViewById(R.id.purchase_mili_origin_price);
        
        adLayout = rootView.findViewById(R.id.purchase_ad_layout);
        adTitle = rootView.findViewById(R.id.purchase_ad_title);
        adPrice = rootView.findViewById(R.id.purchase_ad_price);
        
        allTotalLayout = rootView.findViewById(R.id.purchase_all_total_layout);
        TextView allTotalTitle = rootView.findViewById(R.id.purchase_all_pack_title);
        allTotalPrice = rootView.findViewById(R.id.purchase_all_pack_price);
        
        packLayout = rootView.findViewById(R.id.purchase_pack_layout);
        packTitle = rootView.findViewById(R.id.purchase_pack_title);
        packPrice = rootView.findViewById(R.id.purchase_pack_price);
        packOriginPrice = rootView.findViewById(R.id.purchase_pack_origin_price);
        
        packTwoLayout = rootView.findViewById(R.id.purchase_pack_two_layout);
        packTwoTitle = rootView.findViewById(R.id.purchase_pack_two_title);
        packTwoPrice = rootView.findViewById(R.id.purchase_pack_two_price);
        packTwoOriginPrice = rootView.findViewById(R.id.purchase_pack_two_origin_price);
        
        vipFreeLayout = rootView.findViewById(R.id.purchase_vip_free_layout);
        vipFreeTitle = rootView.findViewById(R.id.purchase_vip_free_title);
        
        vipExclusiveLayout = rootView.findViewById(R.id.purchase_vip_exclusive_layout);
        vipExclusiveTitle = rootView.findViewById(R.id.purchase_vip_exclusive_title);
        vipExclusiveHint = rootView.findViewById(R.id.purchase_vip_exclusive_hint);
        
        autoPurchaseLayout = rootView.findViewById(R.id.pay_layout_auto_purchase);
        autoPurchaseSwitch = rootView.findViewById(R.id.pay_layout_auto_purchase_check_box);
        
        errorLayout = rootView.findViewById(R.id.purchase_error_layout);
        errorText = rootView.findViewById(R.id.purchase_error_text_view);
        errorIcon = rootView.findViewById(R.id.purchase_error_icon);
        
        unsupportedLayout = rootView.findViewById(R.id.purchase_unsupported_layout);
        unsupportedIcon = rootView.findViewById(R.id.purchase_unsupported_icon);
        unsupportedTitle = rootView.findViewById(R.id.purchase_unsupported_title);
        unsupportedText = rootView.findViewById(R.id.purchase_unsupported_text_view);
        
        // 设置删除线
        miliOriginPrice.setPaintFlags(miliOriginPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        packOriginPrice.setPaintFlags(packOriginPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        packTwoOriginPrice.setPaintFlags(packTwoOriginPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }
    
    /**
     * 绑定解锁项
     */
    private void bindUnlockItem(final BuyEpisodeInfoResult.NewUnlockItem unlockItem) {
        // A null item leaves both rows as hideAllSections left them. Otherwise it shows the paid
        // row with the fee and without a struck-through original price, plus the VIP row. Both
        // rows carry the item's vipType in their events.
        if (unlockItem != null) {
            miliLayout.setVisibility(VISIBLE);
            miliPrice.setText(PrefsHelper.createColoredNumberTextBlack(
                context, unlockItem.fee, R.string.income_expense_record_mili));
            miliOriginPrice.setVisibility(GONE);
            
            // vipType 1 picks the read-VIP badge. Any other value, including 0 or an unknown code,
            // falls back to the video-VIP badge.
            Drawable buyMiliDrawable = context.getResources().getDrawable(R.drawable.buy_mili);
            Drawable vipDrawable;
            if (unlockItem.vipType == 1) {
                vipDrawable = context.getResources().getDrawable(R.drawable.module_purchase_read_vip);
            } else {
                vipDrawable = context.getResources().getDrawable(R.drawable.module_purchase_video_vip);
            }
            // Puts the rice icon at the start of the title and the VIP badge at its end. The nulls
            // clear any top or bottom drawables.
            miliTitle.setCompoundDrawablesWithIntrinsicBounds(buyMiliDrawable, null, vipDrawable, null);
            
            // If no listener is set, the event is skipped, but the analytics report below is still
            // sent.
            miliLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    PayClickEvent event = new PayClickEvent();
                    event.type = 1;
                    event.vipType = unlockItem.vipType;
                    if (listener != null) {
                        listener.onPurchaseItemClick(event);
                    }
                    LogDispatcher.reportReadUnlockByRice(context, comicId, chapterId, AnalyticsUtil.getTypeName(buyType));
                }
            });
            
            // Shown together with the paid row whenever the item is present. A click sends type 2
            // and reports a VIP purchase.
            vipFreeLayout.setVisibility(VISIBLE);
            Drawable vipIcon;
            if (unlockItem.vipType == 1) {
                vipIcon = context.getResources().getDrawable(R.drawable.ic_pay_info_read_vip_icon);
            } else {
                vipIcon = context.getResources().getDrawable(R.drawable.ic_pay_info_video_vip_icon);
            }
            vipFreeTitle.setCompoundDrawablesWithIntrinsicBounds(vipIcon, null, null, null);
            // The string resource is formatted with the label AppUtils returns for this vipType.
            vipFreeTitle.setText(context.getResources().getString(R.string.detail_dialog_unlock_vip_text,
                AppUtils.getVipLabel(context, unlockItem.vipType)));
            vipFreeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    PayClickEvent event = new PayClickEvent();
                    event.type = 2;
                    event.vipType = unlockItem.vipType;
                    if (listener != null) {
                        listener.onPurchaseItemClick(event);
                    }
                    LogDispatcher.reportReadBuyVip(context, comicId, chapterId, AnalyticsUtil.getTypeName(buyType));
                }
            });
        }
    }
    
    /**
     * 绑定VIP独占项
     */
    private void bindVipExclusiveItem(final BuyEpisodeInfoResult.NewVipExclusiveItem vipItem) {
        // Fills vipExclusiveLayout, and a click sends type 7; a null item hides that row.
        // bindVipFirstSeeItem fills the same views, and it differs only in its hint string and its
        // type 8.
        if (vipItem != null) {
            vipExclusiveLayout.setVisibility(VISIBLE);
            vipExclusiveTitle.setText(context.getResources().getString(
                R.string.detail_dialog_vip_exclusive_text, AppUtils.getVipLabel(context, vipItem.vipType)));
            vipExclusiveHint.setText(context.getResources().getString(
                R.string.detail_dialog_vip_exclusive_hint, AppUtils.getVipLabel(context, vipItem.vipType)));
            Drawable vipIcon;
            if (vipItem.vipType == 1) {
                vipIcon = context.getResources().getDrawable(R.drawable.ic_pay_info_read_vip_icon);
            } else {
                vipIcon = context.getResources().getDrawable(R.drawable.ic_pay_info_video_vip_icon);
            }
            vipExclusiveTitle.setCompoundDrawablesWithIntrinsicBounds(vipIcon, null, null, null);
            vipExclusiveLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    PayClickEvent event = new PayClickEvent();
                    event.type = 7;
                    event.vipType = vipItem.vipType;
                    if (listener != null) {
                        listener.onPurchaseItemClick(event);
                    }
                    LogDispatcher.reportReadBuyVip(context, comicId, chapterId, AnalyticsUtil.getTypeName(buyType));
                }
            });
        } else {
            vipExclusiveLayout.setVisibility(GONE);
        }
    }
    
    /**
     * 绑定VIP首次观看项
     */
    private void bindVipFirstSeeItem(final BuyEpisodeInfoResult.NewVipFirstSeeItem vipItem) {
        // Uses the same row as the exclusive item. The hint uses the first-see string, and a click
        // sends type 8.
        if (vipItem != null) {
            vipExclusiveLayout.setVisibility(VISIBLE);
            vipExclusiveTitle.setText(context.getResources().getString(
                R.string.detail_dialog_vip_exclusive_text, AppUtils.getVipLabel(context, vipItem.vipType)));
            vipExclusiveHint.setText(context.getResources().getString(
                R.string.detail_dialog_vip_first_hint, AppUtils.getVipLabel(context, vipItem.vipType)));
            Drawable vipIcon;
            if (vipItem.vipType == 1) {
                vipIcon = context.getResources().getDrawable(R.drawable.ic_pay_info_read_vip_icon);
            } else {
                vipIcon = context.getResources().getDrawable(R.drawable.ic_pay_info_video_vip_icon);
            }
            vipExclusiveTitle.setCompoundDrawablesWithIntrinsicBounds(vipIcon, null, null, null);
            vipExclusiveLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    PayClickEvent event = new PayClickEvent();
                    event.type = 8;
                    event.vipType = vipItem.vipType;
                    if (listener != null) {
                        listener.onPurchaseItemClick(event);
                    }
                    LogDispatcher.reportReadBuyVip(context, comicId, chapterId, AnalyticsUtil.getTypeName(buyType));
                }
            });
        } else {
            vipExclusiveLayout.setVisibility(GONE);
        }
    }
    
    /**
     * 绑定VIP免费观看项
     */
    private void bindVipFreeSeeItem(final BuyEpisodeInfoResult.NewVipFreeSeeItem vipItem) {
        // Fills the same two rows as the unlock item, but sends types 9 and 10, and the paid row
        // reports a buy by rice instead of an unlock by rice.
        if (vipItem != null) {
            miliLayout.setVisibility(VISIBLE);
            miliPrice.setText(PrefsHelper.createColoredNumberTextBlack(
                context, vipItem.fee, R.string.income_expense_record_mili));
            miliOriginPrice.setVisibility(GONE);
            
            Drawable buyMiliDrawable = context.getResources().getDrawable(R.drawable.buy_mili);
            Drawable vipDrawable;
            if (vipItem.vipType == 1) {
                vipDrawable = context.getResources().getDrawable(R.drawable.module_purchase_read_vip);
            } else {
                vipDrawable = context.getResources().getDrawable(R.drawable.module_purchase_video_vip);
            }
            miliTitle.setCompoundDrawablesWithIntrinsicBounds(buyMiliDrawable, null, vipDrawable, null);
            
            miliLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    PayClickEvent event = new PayClickEvent();
                    event.type = 9;
                    event.vipType = vipItem.vipType;
                    if (listener != null) {
                        listener.onPurchaseItemClick(event);
                    }
                    LogDispatcher.reportReadBuyByRice(context, comicId, chapterId, AnalyticsUtil.getTypeName(buyType));
                }
            });
            
            vipFreeLayout.setVisibility(VISIBLE);
            Drawable vipIcon;
            if (vipItem.vipType == 1) {
                vipIcon = context.getResources().getDrawable(R.drawable.ic_pay_info_read_vip_icon);
            } else {
                vipIcon = context.getResources().getDrawable(R.drawable.ic_pay_info_video_vip_icon);
            }
            vipFreeTitle.setCompoundDrawablesWithIntrinsicBounds(vipIcon, null, null, null);
            vipFreeTitle.setText(context.getResources().getString(R.string.detail_dialog_unlock_vip_text,
                AppUtils.getVipLabel(context, vipItem.vipType)));
            vipFreeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    PayClickEvent event = new PayClickEvent();
                    event.type = 10;
                    event.vipType = vipItem.vipType;
                    if (listener != null) {
                        listener.onPurchaseItemClick(event);
                    }
                    LogDispatcher.reportReadBuyVip(context, comicId, chapterId, AnalyticsUtil.getTypeName(buyType));
                }
            });
        } else {
            vipExclusiveLayout.setVisibility(GONE);
        }
    }
    
    /**
     * 显示错误状态
     */
    public void showErrorState() {
        // Shows the root with only the error layout inside it. The option and unsupported layouts
        // are both hidden.
        rootView.setVisibility(VISIBLE);
        optionLayout.setVisibility(GONE);
        unsupportedLayout.setVisibility(GONE);
        errorLayout.setVisibility(VISIBLE);
    }
    
    /**
     * 显示选项（带动画）
     */
    public void showOptions() {
        // Chooses from purchaseType which layout slides in. bind must run first for a fee type 6
        // to bring up the unsupported layout.
        rootView.setVisibility(VISIBLE);
        errorLayout.setVisibility(GONE);
        
        // A new Animation is loaded on each call and started only on the layout that was just made
        // visible.
        Animation slideIn = AnimationUtils.loadAnimation(context, R.anim.bottom_in);
        
        if (purchaseType == 6) {
            optionLayout.setVisibility(GONE);
            unsupportedLayout.setVisibility(VISIBLE);
            unsupportedLayout.startAnimation(slideIn);
        } else {
            optionLayout.setVisibility(VISIBLE);
            unsupportedLayout.setVisibility(GONE);
            optionLayout.startAnimation(slideIn);
        }
    }
    
    /**
     * 设置布局高度
     * @param optionHeight 主选择布局高度（单位：像素）
     * @param itemHeight 内容选项高度（单位：像素）
     */
    public void setLayoutHeights(int optionHeight, int itemHeight) {
        // Gives the option layout one height and all seven item rows a shared height. The
        // auto-purchase, error and unsupported layouts keep their own sizes. Example:
        // setLayoutHeights(600, 120) makes every item row 120 px tall.
        setViewHeight(optionLayout, optionHeight);
        setViewHeight(miliLayout, itemHeight);
        setViewHeight(adLayout, itemHeight);
        setViewHeight(allTotalLayout, itemHeight);
        setViewHeight(packLayout, itemHeight);
        setViewHeight(packTwoLayout, itemHeight);
        setViewHeight(vipFreeLayout, itemHeight);
        setViewHeight(vipExclusiveLayout, itemHeight);
    }
    
    /**
     * 设置单个View的高度
     * @param view 目标view
     * @param height 期望高度（单位：像素）
     */
    private void setViewHeight(View view, int height) {
        // Reuses the view's existing LayoutParams, so the view must already have them:
        // getLayoutParams returns null otherwise. Calling setLayoutParams again is what requests a
        // new layout pass with the changed height.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }
    
    /**
     * 隐藏所有项
     */
    private void hideAllSections() {
        // Called at the start of every bind with non-null info, so rows from an earlier fee type
        // do not stay visible. The auto-purchase, error and unsupported layouts are not touched
        // here.
        miliLayout.setVisibility(GONE);
        adLayout.setVisibility(GONE);
        allTotalLayout.setVisibility(GONE);
        packLayout.setVisibility(GONE);
        packTwoLayout.setVisibility(GONE);
        vipFreeLayout.setVisibility(GONE);
        vipExclusiveLayout.setVisibility(GONE);
    }
    
    /**
     * 绑定全额购买项
     */
    private void bindAllTotalItem(final int total) {
        // The row is shown only for a positive total; zero or a negative value hides it. Fee types
        // 1 and 7 pass fullPrice, and type 4 passes the total-buy fee. A click sends type 6 with
        // no vipType.
        if (total > 0) {
            allTotalLayout.setVisibility(VISIBLE);
            allTotalPrice.setText(PrefsHelper.createColoredNumberTextBlack(
                context, total, R.string.income_expense_record_mili));
            allTotalLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    PayClickEvent event = new PayClickEvent();
                    event.type = 6;
                    if (listener != null) {
                        listener.onPurchaseItemClick(event);
                    }
                    LogDispatcher.reportReadBuyAll(context, comicId, chapterId, AnalyticsUtil.getTypeName(buyType));
                }
            });
        } else {
            allTotalLayout.setVisibility(GONE);
        }
    }
    
    /**
     * 绑定广告项
     */
    private void bindAdItem(int adLeftCount) {
        // Only counts 1 and 2 show the row. A count of 0, 3 or any other value hides it and sends
        // no toggle. When the row is shown, onAdToggle(true, count) fires during bind, before any
        // click, and a click sends type 3.
        if (adLeftCount == 1 || adLeftCount == 2) {
            if (listener != null) {
                listener.onAdToggle(true, adLeftCount);
            }
            adLayout.setVisibility(VISIBLE);
            adLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    PayClickEvent event = new PayClickEvent();
                    event.type = 3;
                    if (listener != null) {
                        listener.onPurchaseItemClick(event);
                    }
                    LogDispatcher.reportReadUnlockByAd(context, comicId, chapterId, AnalyticsUtil.getTypeName(buyType));
                }
            });
        } else {
            adLayout.setVisibility(GONE);
        }
    }
    
    /**
     * 获取广告是否被选中
     */
    public boolean isAdSelected() {
        // Reads the selection from the title view only. setAdSelected always sets the title and
        // the price together.
        return adTitle.isSelected();
    }
    
    /**
     * 获取Root View
     */
    public View getRootView() {
        return rootView;
    }
    
    /**
     * 设置广告选中状态
     * @param selected 是否被选中
     */
    public void setAdSelected(boolean selected) {
        // Both branches give the title and the price the same state, which is what isAdSelected
        // relies on.
        if (selected) {
            adTitle.setSelected(true);
            adPrice.setSelected(true);
        } else {
            adTitle.setSelected(false);
            adPrice.setSelected(false);
        }
    }
    
    /**
     * 设置自动购买开关监听
     */
    public void setAutoPurchaseListener(CompoundButton.OnCheckedChangeListener listener) {
        // This switch listener is separate from PurchaseListener. setChecked notifies it whenever
        // the checked state changes, so a listener set before setAutoPurchaseState also sees that
        // initial change.
        autoPurchaseSwitch.setOnCheckedChangeListener(listener);
    }
    
    /**
     * 设置自动购买状态
     * @param state 1显示开启，-1显示关闭，其他隐藏
     */
    public void setAutoPurchaseState(int state) {
        // Example: state 1 shows the row with the switch on, -1 shows it with the switch off, and
        // 0 or any other value hides the row without touching the switch.
        if (state == 1) {
            autoPurchaseLayout.setVisibility(VISIBLE);
            autoPurchaseSwitch.setChecked(true);
        } else if (state == -1) {
            autoPurchaseLayout.setVisibility(VISIBLE);
            autoPurchaseSwitch.setChecked(false);
        } else {
            autoPurchaseLayout.setVisibility(GONE);
        }
    }
    
    /**
     * 设置漫画ID（用于日志记录）
     */
    public void setComicId(int comicId) {
        // Used only in analytics reports sent on later clicks.
        this.comicId = comicId;
    }
    
    /**
     * 设置购买类型（用于日志记录）
     */
    public void setBuyType(int buyType) {
        // Passed through AnalyticsUtil.getTypeName in every click report. Which rows bind shows
        // depends on feeType, not on this value.
        this.buyType = buyType;
    }
    
    /**
     * 设置章节ID（用于日志记录）
     */
    public void setChapterId(int chapterId) {
        // Used only in analytics reports sent on later clicks.
        this.chapterId = chapterId;
    }
    
    /**
     * 隐藏选项（带动画）
     */
    public void hideWithAnimation(boolean animate, final HideListener listener) {
        // The error layout is hidden right away in both paths. On the animated path the rest of
        // the hiding, and the onHidden call, happen in onAnimationEnd, after this method has
        // returned.
        errorLayout.setVisibility(GONE);
        
        if (animate) {
            // The root is forced visible so the exit animation can be drawn, even if the root was
            // hidden before.
            rootView.setVisibility(VISIBLE);
            // A new Animation is loaded for each call, and its end callback is tied to this call's
            // HideListener.
            Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.bottom_out);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    rootView.setVisibility(GONE);
                    optionLayout.setVisibility(GONE);
                    unsupportedLayout.setVisibility(GONE);
                    if (listener != null) {
                        listener.onHidden();
                    }
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            
            // As in showOptions, purchaseType decides which layout plays the exit animation. That
            // layout is made visible first so the animation has something to draw.
            if (purchaseType == 6) {
                unsupportedLayout.setVisibility(VISIBLE);
                optionLayout.setVisibility(GONE);
                unsupportedLayout.startAnimation(fadeOut);
            } else {
                unsupportedLayout.setVisibility(GONE);
                optionLayout.setVisibility(VISIBLE);
                optionLayout.startAnimation(fadeOut);
            }
        } else {
            // Without animation, the root and the option layout are hidden and onHidden runs
            // before the method returns.
            rootView.setVisibility(GONE);
            optionLayout.setVisibility(GONE);
            if (listener != null) {
                listener.onHidden();
            }
        }
    }
    
    /**
     * 监听器接口
     */
    public interface PurchaseListener {
        /**
         * The event's type code tells which row was clicked: 1 is the subscription or unlock paid
         * row, 2 the unlock VIP row, 3 the ad row, 5 a pack (with its episodeIds in secondArg), 6
         * the full purchase, 7 VIP exclusive, 8 VIP first-see, and 9 and 10 the VIP free-see rows.
         */
        void onPurchaseItemClick(PayClickEvent event);
        /**
         * This class calls it only with true, from bindAdItem, when the ad row is shown.
         */
        void onAdToggle(boolean selected, int adLeftCount);
    }
    
    /**
     * Called when hideWithAnimation finishes; the listener passed there may be null.
     */
    public interface HideListener {
        void onHidden();
    }
    
    /**
     * Read only when the unsupported text is clicked, so it can be set either before or after
     * bind.
     */
    public void setUnsupportedListener(UnsupportedListener listener) {
        this.unsupportedListener = listener;
    }
    
    public interface UnsupportedListener {
        /**
         * Receives the unsupported item's action string as given.
         */
        void onLinkClick(String url);
    }
    
    /**
     * 判断当前状态是否可见
     */
    public boolean isVisible() {
        // Reflects only the root's own visibility. During an exit animation the root stays VISIBLE
        // until onAnimationEnd runs.
        return rootView.getVisibility() == VISIBLE;
    }
    
    /**
     * 判断选项布局是否可见
     */
    public boolean isOptionLayoutVisible() {
        // Also reads VISIBLE while the option layout's exit animation plays, because it is hidden
        // only in onAnimationEnd.
        return optionLayout.getVisibility() == VISIBLE;
    }
    
    /**
     * 绑定数据到视图
     * @param buyInfo 购买信息
     * @param listener 购买项点击监听
     */
    public void bind(BuyEpisodeInfoResult.BuyEpisodeInfo buyInfo, PurchaseListener listener) {
        // The listener is stored before the null check. A null info therefore still replaces the
        // listener that earlier rows call, while their contents and visibility stay as they were.
        this.listener = listener;
        
        if (buyInfo == null) {
            return;
        }
        
        // Hides every item row, then each case shows only what its items allow. Example: feeType 2
        // with a non-null unlock item and adUnlock 1 shows the paid row, the VIP row and the ad
        // row, while the packs and the full price stay hidden.
        hideAllSections();
        purchaseType = buyInfo.feeType;
        
        // An unknown fee type falls to default, which leaves every item row hidden and keeps the
        // previous title text.
        switch (purchaseType) {
            case 1: // 订阅
                title.setText(context.getResources().getString(R.string.subscribe_purchase));
                bindSubscriptionItem(buyInfo.newSubscription);
                bindAdItem(buyInfo.adUnlock);
                bindAllTotalItem(buyInfo.fullPrice);
                bindPackItems(buyInfo.packBuyItems);
                break;
                
            case 2: // 解锁
                title.setText(context.getResources().getString(R.string.unlock_purchase));
                bindUnlockItem(buyInfo.newUnlock);
                bindAdItem(buyInfo.adUnlock);
                break;
                
            case 3: // VIP独占
                title.setText(context.getResources().getString(R.string.other_purchase));
                bindVipExclusiveItem(buyInfo.newVipExclusive);
                break;
                
            case 4: // 全购
                title.setText(context.getResources().getString(R.string.other_purchase));
                // A missing total-buy item becomes 0, which bindAllTotalItem treats as hidden.
                int totalFee = buyInfo.newTotalBuy == null ? 0 : buyInfo.newTotalBuy.fee;
                bindAllTotalItem(totalFee);
                break;
                
            case 5: // VIP首次观看
                title.setText(context.getResources().getString(R.string.other_purchase));
                bindVipFirstSeeItem(buyInfo.newVipFirstSee);
                break;
                
            case 6: // 不支持
                title.setText("");
                bindUnsupportedItem(buyInfo.newUnsupported);
                break;
                
            case 7: // VIP免费观看
                title.setText(context.getResources().getString(R.string.other_purchase));
                bindVipFreeSeeItem(buyInfo.newVipFreeSee);
                bindAdItem(buyInfo.adUnlock);
                bindAllTotalItem(buyInfo.fullPrice);
                bindPackItems(buyInfo.packBuyItems);
                break;
                
            default:
                break;
        }
    }
    
    private void bindUnsupportedItem(final BuyEpisodeInfoResult.NewUnsupportedItem unsupportedItem) {
        // A null item hides the layout. Otherwise the message fills the title and btnWords fills
        // the tappable text, and a tap passes the action string to unsupportedListener if one is
        // set. Whether this layout or the option layout appears is decided later by showOptions.
        if (unsupportedItem != null) {
            unsupportedLayout.setVisibility(VISIBLE);
            unsupportedTitle.setText(unsupportedItem.message);
            unsupportedText.setText(unsupportedItem.btnWords);
            unsupportedText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (unsupportedListener != null) {
                        unsupportedListener.onLinkClick(unsupportedItem.action);
                    }
                }
            });
        } else {
            unsupportedLayout.setVisibility(GONE);
        }
    }
    
    /**
     * 绑定订阅项
     */
    private void bindSubscriptionItem(final BuyEpisodeInfoResult.NewSubscriptionItem subscriptionItem) {
        // Fills the paid row for fee type 1. The struck-through original price and the badges
        // appear only when the item's vipType matches a VIP status the session holds: 1 with
        // UserSession.isVip(), 2 with isAvVip(). Example: vipType 2 for a user who is only a read
        // VIP gives false, so only the fee is shown.
        if (subscriptionItem != null) {
            miliLayout.setVisibility(VISIBLE);
            miliPrice.setText(PrefsHelper.createColoredNumberTextBlack(
                context, subscriptionItem.fee, R.string.income_expense_record_mili));
            
            boolean isVip = (subscriptionItem.vipType == 1 && 
                           UserSession.isVip()) || 
                          (subscriptionItem.vipType == 2 && 
                           UserSession.isAvVip());
            
            if (isVip) {
                miliOriginPrice.setVisibility(VISIBLE);
                miliOriginPrice.setText(context.getResources().getString(
                    R.string.rice, subscriptionItem.originalFee));
                
                Drawable buyMiliDrawable = context.getResources().getDrawable(R.drawable.buy_mili);
                Drawable vipDrawable;
                if (subscriptionItem.vipType == 1) {
                    vipDrawable = context.getResources().getDrawable(R.drawable.module_purchase_read_vip);
                } else {
                    vipDrawable = context.getResources().getDrawable(R.drawable.module_purchase_video_vip);
                }
                miliTitle.setCompoundDrawablesWithIntrinsicBounds(buyMiliDrawable, null, vipDrawable, null);
            } else {
                miliOriginPrice.setVisibility(GONE);
            }
            
            miliLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PayClickEvent event = new PayClickEvent();
                    event.type = 1;
                    event.vipType = subscriptionItem.vipType;
                    if (listener != null) {
                        listener.onPurchaseItemClick(event);
                    }
                    // Reported as a buy by rice, unlike the unlock row's unlock-by-rice report,
                    // although both send type 1.
                    LogDispatcher.reportReadBuyByRice(context, comicId, chapterId, AnalyticsUtil.getTypeName(buyType));
                }
            });
        } else {
            miliLayout.setVisibility(GONE);
        }
    }
    
    /**
     * 绑定套餐项
     */
    private void bindPackItems(final BuyEpisodeInfoResult.PackBuyItem[] packItems) {
        // At most the first two packs are shown, and any further entries are ignored. A null or
        // empty array hides both pack rows.
        if (packItems != null && packItems.length > 0) {
            packLayout.setVisibility(VISIBLE);
            
            // 第一个套餐
            packTitle.setText(packItems[0].titleInfo);
            packPrice.setText(PrefsHelper.createColoredNumberTextBlack(
                context, packItems[0].fee, R.string.income_expense_record_mili));
            // context.getString and getResources().getString, used for the second pack, give the
            // same formatted text.
            packOriginPrice.setText(context.getString(R.string.rice, packItems[0].originalFee));
            packLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PayClickEvent event = new PayClickEvent();
                    event.type = 5;
                    // The event carries the pack's episodeIds array. The batch report counts that
                    // array's length, so 3 ids give a count of 3.
                    event.secondArg = packItems[0].episodeIds;
                    if (listener != null) {
                        listener.onPurchaseItemClick(event);
                    }
                    LogDispatcher.reportReadBatchBuy(context, comicId, chapterId, 
                        packItems[0].episodeIds.length, AnalyticsUtil.getTypeName(buyType));
                }
            });
            
            // 第二个套餐
            if (packItems.length > 1) {
                packTwoLayout.setVisibility(VISIBLE);
                packTwoTitle.setText(packItems[1].titleInfo);
                packTwoPrice.setText(PrefsHelper.createColoredNumberTextBlack(
                    context, packItems[1].fee, R.string.income_expense_record_mili));
                packTwoOriginPrice.setText(context.getResources().getString(
                    R.string.rice, packItems[1].originalFee));
                packTwoLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PayClickEvent event = new PayClickEvent();
                        event.type = 5;
                        event.secondArg = packItems[1].episodeIds;
                        if (listener != null) {
                            listener.onPurchaseItemClick(event);
                        }
                        LogDispatcher.reportReadBatchBuy(context, comicId, chapterId, 
                            packItems[1].episodeIds.length, AnalyticsUtil.getTypeName(buyType));
                    }
                });
            } else {
                packTwoLayout.setVisibility(GONE);
            }
        } else {
            packLayout.setVisibility(GONE);
            packTwoLayout.setVisibility(GONE);
        }
    }
    
    /**
     * 设置错误点击重试监听
     */
    public void setErrorClickListener(OnClickListener listener) {
        // Only the error text gets the retry listener; the error icon is not clickable through
        // this method.
        errorText.setOnClickListener(listener);
    }
    
    /**
     * 设置图标可见性
     */
    public void setIconVisibility(int visibility) {
        // Applies one visibility value (VISIBLE, INVISIBLE or GONE) to all three state icons, so
        // the option, error and unsupported layouts stay consistent.
        icon.setVisibility(visibility);
        errorIcon.setVisibility(visibility);
        unsupportedIcon.setVisibility(visibility);
    }
}
