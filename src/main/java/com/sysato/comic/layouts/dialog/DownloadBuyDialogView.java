/*
 * Builds the body of a purchase sheet from an inflated layout: labelled rows for name, batch, VIP,
 * VIP-free, VIP-exclusive, coupon and mili balance, above a price summary and a pay button. The
 * rows share one child layout, so each row's title and value are found by the ids pay_title and
 * pay_content inside that row. Callers fill the sheet through setters that show a row and set its
 * text, switch between loading, error and content with setState, and attach listeners for back,
 * pay, the error view and the tappable rows. Some setters depend on earlier calls:
 * setOriginalPrice compares against the value stored by setFinalPrice, and updateVipRow can undo
 * the hiding done by updateBatchRow.
 */
package com.sysato.comic.layouts.dialog;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import app.selection.AppUtils;
import com.book.fiction.R;
import com.sysato.comic.layouts.LoadingView;

public class DownloadBuyDialogView extends LinearLayout {
    private ImageView backButton;
    private RelativeLayout nameRow;
    private RelativeLayout batchRow;
    private RelativeLayout vipExclusiveRow;
    private RelativeLayout vipRow;
    private RelativeLayout vipFreeRow;
    private RelativeLayout couponRow;
    private RelativeLayout miliRow;
    private TextView finalPriceText;
    private TextView originalPriceText;
    private TextView payButton;
    private TextView nameContent;
    private TextView batchContent;
    private TextView miliBalanceText;
    private View miliInterval;
    private TextView vipExclusiveTitle;
    private TextView vipExclusiveContent;
    private TextView vipFreeTitle;
    private TextView vipFreeContent;
    private TextView vipContent;
    private TextView totalText;
    private View errorView;
    private LoadingView loadingView;
    private LinearLayout contentLayout;
    private TextView couponContent;
    private TextView miliNotEnoughText;
    /**
     * Last value passed to setFinalPrice; it is zero until then, and setOriginalPrice compares
     * against it.
     */
    private int finalPrice;

    public DownloadBuyDialogView(@NonNull Context context) {
        super(context);
        // Inflated with attachToRoot true, so the layout's views become children of this
        // LinearLayout and bindViews can find them directly.
        LayoutInflater.from(context).inflate(R.layout.download_buy_dialog_view_layout, this, true);
        bindViews();
    }

    private void bindViews() {
        contentLayout = findViewById(R.id.content_view);
        loadingView = findViewById(R.id.loading);
        errorView = findViewById(R.id.error);
        backButton = findViewById(R.id.dialog_back);
        nameRow = findViewById(R.id.pay_dialog_name);
        // Every row uses the same child ids, so lookups are scoped to the row; a lookup on this
        // whole view would return whichever matching view comes first.
        TextView nameTitle = nameRow.findViewById(R.id.pay_title);
        nameTitle.setText(R.string.download_buy_bottom_dialog_view_content);
        nameContent = nameRow.findViewById(R.id.pay_content);
        nameContent.setTextColor(getContext().getResources().getColor(R.color.text_light_gray_color));


        batchRow = findViewById(R.id.pay_dialog_batch);
        TextView batchTitle = batchRow.findViewById(R.id.pay_title);
        batchTitle.setText(R.string.download_buy_bottom_dialog_view_batch);
        batchContent = batchRow.findViewById(R.id.pay_content);
        batchContent.setTextColor(getContext().getResources().getColor(R.color.text_light_gray_color));

        vipRow = findViewById(R.id.pay_dialog_vip);

        TextView viptile = vipRow.findViewById(R.id.pay_title);
        String discoutMessage = getResources().getString(R.string.vip_discount);
        // The VIP title is a format string filled with the discount text from
        // R.string.vip_discount.
        viptile.setText(getResources().getString(R.string.download_buy_bottom_dialog_view_vip, discoutMessage));

        vipContent = vipRow.findViewById(R.id.pay_content);
        vipContent.setTextColor(getContext().getResources().getColor(R.color.text_light_gray_color));
        vipFreeRow = findViewById(R.id.pay_dialog_vip_free);

        // The VIP-free row's title and value are left empty here; setVipFree fills both.
        vipFreeTitle = vipFreeRow.findViewById(R.id.pay_title);
        vipFreeContent = vipFreeRow.findViewById(R.id.pay_content);

        couponRow = findViewById(R.id.pay_dialog_coupon);
        TextView couponTitle = couponRow.findViewById(R.id.pay_title);
        couponTitle.setText(R.string.download_buy_bottom_dialog_view_coupon);
        couponContent = couponRow.findViewById(R.id.pay_content);
        couponContent.setTextColor(getContext().getResources().getColor(R.color.text_light_gray_color));

        vipExclusiveRow = findViewById(R.id.pay_dialog_vip_exclusive);
        // This row's title is chosen later by setVipExclusive or setVipFirst, based on the VIP
        // level.
        vipExclusiveTitle = vipExclusiveRow.findViewById(R.id.pay_title);
        vipExclusiveContent = vipExclusiveRow.findViewById(R.id.pay_content);
        vipExclusiveContent.setTextColor(getContext().getResources().getColor(R.color.text_light_gray_color));

        miliRow = findViewById(R.id.pay_dialog_mili);
        TextView milititle = miliRow.findViewById(R.id.pay_title);
        milititle.setText(R.string.download_buy_bottom_dialog_view_mili_balance);

        //mili rows
        miliBalanceText = miliRow.findViewById(R.id.pay_content);
        // The balance value is drawn larger and with fake bold, and the row shows its arrow and a
        // selector background, because it is the row that takes the listener from
        // setBuyMiliClickListener.
        miliBalanceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_16_size));
        miliBalanceText.getPaint().setFakeBoldText(true);

        miliRow.findViewById(R.id.arrow_right).setVisibility(View.VISIBLE);
        miliNotEnoughText = miliRow.findViewById(R.id.pay_mili_not_enough);

        miliRow.setBackgroundResource(R.drawable.list_item_selector);
        miliInterval = findViewById(R.id.pay_dialog_mili_interval);

        //bottom
        finalPriceText = findViewById(R.id.pay_dialog_final_price);
        totalText = findViewById(R.id.pay_dialog_total);
        originalPriceText = findViewById(R.id.pay_dialog_original_price);
        // Adds the strike-through flag and keeps the existing paint flags, so the original price
        // shows crossed out.
        originalPriceText.setPaintFlags(originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        payButton = findViewById(R.id.pay_dialog_pay_btn);

    }

    public void updateBatchRow(boolean isAllBook, int batchDiscount) {
        if (batchDiscount > 0) {
            batchRow.setVisibility(View.VISIBLE);

            // Walks up from batchContent to its RelativeLayout container to find that row's title
            // view.
            RelativeLayout relativeLayout = (RelativeLayout) batchContent.getParent();
            TextView titleView = relativeLayout.findViewById(R.id.pay_title);

            // An all-book purchase only changes the title; the discount text is the same either
            // way.
            titleView.setText(isAllBook ? R.string.download_buy_bottom_dialog_view_all_book : R.string.download_buy_bottom_dialog_view_batch);

            batchContent.setText(getContext().getResources().getString(R.string.download_buy_bottom_dialog_view_discount_text,
                    batchDiscount));
        } else {
            batchRow.setVisibility(View.GONE);
        }
        // All-book purchases hide the VIP row whatever the discount. The flag is also stored as
        // the pay button's tag, as a Boolean, so the pay click listener can read it.
        if (isAllBook) {
            vipRow.setVisibility(View.GONE);
        }
        payButton.setTag(isAllBook);
    }

    public void updateVipRow(int batchDiscount, int vipLevel) {
        // The row is shown every time, so calling this after updateBatchRow(true, ...) makes the
        // VIP row visible again.
        vipRow.setVisibility(View.VISIBLE);

        // With a batch discount the row shows only the discount, is disabled, and has its arrow
        // hidden but still taking space. Without one it shows the VIP label in red with the arrow,
        // is enabled, and gets a selector background.
        if (batchDiscount > 0) {
            vipContent.setText(getContext().getResources()
                    .getString(R.string.download_buy_bottom_dialog_view_discount_text, batchDiscount));

            vipRow.findViewById(R.id.arrow_right).setVisibility(View.INVISIBLE);
            vipContent.setTextColor(getContext().getResources().getColor(R.color.text_light_gray_color));

            vipRow.setEnabled(false);

        } else {
            String vipDesc = AppUtils.getVipLabel(getContext(), vipLevel);
            vipContent.setText(getContext().getResources()
                    .getString(R.string.download_buy_bottom_dialog_view_vip_text, vipDesc));

            vipRow.findViewById(R.id.arrow_right).setVisibility(View.VISIBLE);
            vipContent.setTextColor(getContext().getResources().getColor(R.color.text_red_color));

            vipRow.setEnabled(true);
            vipRow.setBackgroundResource(R.drawable.list_item_selector);
        }
    }

    public void setBuyMiliClickListener(OnClickListener listener) {
        miliRow.setOnClickListener(listener);
    }

    public void setBuyVipClickListener(OnClickListener listener) {
        vipRow.setOnClickListener(listener);
    }

    public void setCouponDiscount(int discount) {
        // A discount of zero or less hides the coupon row.
        if (discount > 0) {
            couponRow.setVisibility(View.VISIBLE);
            couponContent.setText(getContext().getResources()
                    .getString(R.string.download_buy_bottom_dialog_view_discount_text, discount));
        } else {
            couponRow.setVisibility(View.GONE);
        }
    }

    public void setErrorClickListener(OnClickListener listener) {
        errorView.setOnClickListener(listener);
    }

    public void setFinalPrice(int mili) {
        finalPrice = mili;
        // The value is stored before formatting so that a following setOriginalPrice can compare
        // against it.
        finalPriceText.setText(getResources().getString(R.string.rice, mili));
    }

    public void setFinalString(@StringRes int tipString) {
        // Replaces the price with a message string: the total label is hidden and the typeface set
        // to normal, while finalPrice keeps its last number.
        totalText.setVisibility(GONE);
        finalPriceText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        finalPriceText.setText(tipString);
    }

    public void setMiliBalance(int balance) {
        // Showing the balance also shows the miliInterval view placed with the row.
        miliRow.setVisibility(VISIBLE);
        miliInterval.setVisibility(VISIBLE);
        miliBalanceText.setText(String.valueOf(balance));
    }

    public void setMiliEnough(boolean isEnough) {
        // When the balance is short, the warning label appears and the balance turns red; when it
        // is enough, the label is hidden and the item colour restored.
        if (isEnough) {
            miliNotEnoughText.setVisibility(GONE);
            miliBalanceText.setTextColor(getContext().getResources().getColor(R.color.pay_bottom_dialog_item_content_text_color));
        } else {
            miliNotEnoughText.setVisibility(VISIBLE);
            miliBalanceText.setTextColor(getContext().getResources().getColor(R.color.text_red_color));

        }
    }

    public void setOriginalPrice(int mili) {
        // Equal prices hide the original price; otherwise it is formatted with R.string.rice, so
        // final 80 and original 100 shows 100 struck through. The else branch only sets text, so a
        // view hidden by an earlier call stays hidden.
        if (mili == finalPrice) {
            originalPriceText.setVisibility(GONE);
        } else {
            originalPriceText.setText(getResources().getString(R.string.rice, mili));
        }
    }

    public void setPayBackClickListener(OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public void setPayBtnClickListener(OnClickListener listener) {
        payButton.setOnClickListener(listener);
    }

    public void setPayBtnText(@StringRes int tipString) {
        payButton.setText(tipString);
    }

    public void setPayContent(String title) {
        nameRow.setVisibility(VISIBLE);
        nameContent.setText(title);
    }

    /**
     * 0 shows the loading view, 2 the error view, any other value the content.
     */
    public void setState(int state) {
        switch (state) {
            case 0: {
                // In the loading and error states the content is INVISIBLE rather than GONE, so it
                // keeps its layout space.
                loadingView.setVisibility(VISIBLE);
                contentLayout.setVisibility(INVISIBLE);
                errorView.setVisibility(GONE);
                break;
            }
            case 2: {
                contentLayout.setVisibility(INVISIBLE);
                loadingView.setVisibility(GONE);
                errorView.setVisibility(VISIBLE);
                break;
            }
            default: {
                contentLayout.setVisibility(VISIBLE);
                loadingView.setVisibility(GONE);
                errorView.setVisibility(GONE);
                break;
            }

        }
    }

    /**
     * Level 1 picks the read-exclusive title and any other level the video-exclusive one; the
     * content names the level through AppUtils.getVipLabel.
     */
    public void setVipExclusive(int vipLevel) {
        vipExclusiveRow.setVisibility(VISIBLE);

        String vipDesc = AppUtils.getVipLabel(getContext(), vipLevel);

        if (vipLevel == 1) {
            vipExclusiveTitle.setText(R.string.read_vip_exclusive_text);
        } else {
            vipExclusiveTitle.setText(R.string.video_vip_exclusive_text);
        }

        vipExclusiveContent.setText(getResources().getString(R.string.buy_vip_exclusive_text, vipDesc));
    }

    /**
     * Uses the same row and title choice as setVipExclusive with a different content string, so
     * whichever of the two runs last sets the row's text.
     */
    public void setVipFirst(int vipLevel) {
        vipExclusiveRow.setVisibility(VISIBLE);

        String vipDesc = AppUtils.getVipLabel(getContext(), vipLevel);

        if (vipLevel == 1) {
            vipExclusiveTitle.setText(R.string.read_vip_exclusive_text);
        } else {
            vipExclusiveTitle.setText(R.string.video_vip_exclusive_text);
        }

        vipExclusiveContent.setText(getResources().getString(R.string.buy_vip_first_text, vipDesc));
    }

    /**
     * Fills both texts of the VIP-free row from the same level label, once in the title and once
     * in the content string.
     */
    public void setVipFree(int vipLevel) {
        vipFreeRow.setVisibility(VISIBLE);

        String vipDesc = AppUtils.getVipLabel(getContext(), vipLevel);

        vipFreeTitle.setText(getResources().getString(R.string.download_buy_bottom_dialog_view_vip_free, vipDesc));
        vipFreeContent.setText(getResources().getString(R.string.buy_vip_exclusive_text, vipDesc));
    }

    public void setVipFreeClickListener(OnClickListener listener) {
        vipFreeRow.setOnClickListener(listener);
    }

}
