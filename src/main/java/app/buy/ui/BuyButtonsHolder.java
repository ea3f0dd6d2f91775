/*
 * Fills a purchase panel's two buttons from a BuyEpisodeInfo according to its feeType, and wires
 * each button to the purchase listener and an analytics report. bind resets a shared slot counter,
 * then calls the bind helpers for that feeType in a fixed order. Each helper asks currentButton
 * for the next free slot, sets its text and click handler, and advances the counter, so earlier
 * helpers win when there are more options than the two slots. Click handlers build a PayClickEvent
 * with a type for each option and read the listener field at click time. At the end the first
 * unused slot is hidden, while applyButtonSize and hide adjust layout and visibility on their own.
 */
package app.buy.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.blankj.utilcode.util.SizeUtils;
import com.book.fiction.R;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.buy.BuyEpisodeInfoResult;

import analytics.AnalyticsUtil;
import analytics.LogDispatcher;
import app.selection.AppUtils;

/**
 * State is limited to the two button views, the slot counter, the listeners and the ids passed to
 * analytics, and one instance is reused across repeated bind calls.
 */
public class BuyButtonsHolder {
    private View rootView;
    private Context context;
    private Button primaryButton;
    private Button secondaryButton;
    /**
     * Number of slots filled since the last bind: 0 and 1 select a slot, and 2 or more means both
     * are taken, so any later option is dropped.
     */
    private int buttonCount;

    private int buyType;
    private int bookId;
    private int comicId;
    private int episodeId;
    /**
     * Replaced on every bind, and handlers read it when clicked, so handlers set by an earlier
     * bind report to the latest listener.
     */
    private PurchaseOptionsView.PurchaseListener listener;
    /**
     * Used only by the unsupported-item buttons, which call onLinkClick instead of sending a
     * PayClickEvent.
     */
    private PurchaseOptionsView.UnsupportedListener unsupportedClickListener;

    /**
     * Expects root to contain views with ids btn_1 and btn_2, where btn_1 becomes the primary slot
     * and btn_2 the secondary one.
     */
    public BuyButtonsHolder(View root) {
        rootView = root;
        context = root.getContext();
        primaryButton = root.findViewById(R.id.btn_1);
        secondaryButton = root.findViewById(R.id.btn_2);
    }

    // Buttons are filled from the secondary slot first, then the primary one.
    private Button currentButton() {
        if (buttonCount == 0) return secondaryButton;
        if (buttonCount == 1) return primaryButton;
        // Example: after two options are bound buttonCount is 2, so this returns null and every
        // later helper skips its buttons.
        return null;
    }

    /**
     * Accepts only adUnlock values 1 or 2, and any other value binds nothing and sends no toggle.
     */
    private void bindAdUnlock(int adUnlock) {
        if (adUnlock != 1 && adUnlock != 2) return;
        // The listener hears of the ad option before the slot check, so it is told even when both
        // slots are already full, as in feeType 2 after the unlock item took both.
        if (listener != null) {
            listener.onAdToggle(true, adUnlock);
        }
        Button btn = currentButton();
        if (btn == null) return;
        // The label is a fixed literal string, not a string resource like the other buttons use.
        btn.setText("观看广告解锁");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayClickEvent event = new PayClickEvent();
                // Event type 3 marks the ad option and sets no other event field.
                event.type = 3;
                if (listener != null) {
                    listener.onPurchaseItemClick(event);
                }
                LogDispatcher.reportReadUnlockByAd(context, bookId, comicId, AnalyticsUtil.getTypeName(episodeId));
            }
        });
        buttonCount++;
    }

    /**
     * A fee of zero or below means no full-price option and binds nothing, and feeType 4 passes 0
     * when newTotalBuy is null to reach this case.
     */
    private void bindPriceButton(int fee) {
        if (fee <= 0) return;
        Button btn = currentButton();
        if (btn == null) return;
        btn.setText(PrefsHelper.createColoredNumberText(context, fee, R.string.income_expense_record_mili));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayClickEvent event = new PayClickEvent();
                // Event type 6 marks buying at the full price.
                event.type = 6;
                if (listener != null) {
                    listener.onPurchaseItemClick(event);
                }
                LogDispatcher.reportReadBuyAll(context, bookId, comicId, AnalyticsUtil.getTypeName(episodeId));
            }
        });
        buttonCount++;
    }

    /**
     * Binds at most the first two pack items, one slot each, and ignores any further array
     * entries.
     */
    private void bindPackItems(BuyEpisodeInfoResult.PackBuyItem[] packItems) {
        if (packItems == null || packItems.length <= 0) return;
        Button btn = currentButton();
        if (btn != null) {
            btn.setText(PrefsHelper.createColoredNumberText(context, packItems[0].fee, R.string.income_expense_record_mili));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PayClickEvent event = new PayClickEvent();
                    event.type = 5;
                    // secondArg carries the pack's episode ids, and the analytics call reports how
                    // many there are.
                    event.secondArg = packItems[0].episodeIds;
                    if (listener != null) {
                        listener.onPurchaseItemClick(event);
                    }
                    LogDispatcher.reportReadBatchBuy(context, bookId, comicId, packItems[0].episodeIds.length, AnalyticsUtil.getTypeName(episodeId));
                }
            });
            buttonCount++;
        }
        if (packItems.length <= 1) return;
        // Reached even if the first item found no slot, in which case currentButton still returns
        // null and the method stops here.
        btn = currentButton();
        if (btn == null) return;
        btn.setText(PrefsHelper.createColoredNumberText(context, packItems[1].fee, R.string.income_expense_record_mili));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayClickEvent event = new PayClickEvent();
                event.type = 5;
                event.secondArg = packItems[1].episodeIds;
                if (listener != null) {
                    listener.onPurchaseItemClick(event);
                }
                LogDispatcher.reportReadBatchBuy(context, bookId, comicId, packItems[1].episodeIds.length, AnalyticsUtil.getTypeName(episodeId));
            }
        });
        buttonCount++;
    }

    /**
     * Binds one priced button whose event carries type 1 and the item's vipType, and logs it as a
     * subscription purchase.
     */
    private void bindSubscription(final BuyEpisodeInfoResult.NewSubscriptionItem sub) {
        if (sub == null) return;
        Button btn = currentButton();
        if (btn == null) return;
        btn.setText(PrefsHelper.createColoredNumberText(context, sub.fee, R.string.income_expense_record_mili));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayClickEvent event = new PayClickEvent();
                event.type = 1;
                event.vipType = sub.vipType;
                if (listener != null) {
                    listener.onPurchaseItemClick(event);
                }
                LogDispatcher.reportReadBuyByRice(context, bookId, comicId, AnalyticsUtil.getTypeName(episodeId));
            }
        });
        buttonCount++;
    }

    /**
     * Uses up to two slots: a priced button sending type 1, then a VIP-background button sending
     * type 2, both with the item's vipType. Example for feeType 2 from an empty panel: the priced
     * button takes the secondary slot, the VIP button takes the primary one, and the ad option
     * that follows finds no slot.
     */
    private void bindUnlockItem(final BuyEpisodeInfoResult.NewUnlockItem unlock) {
        if (unlock == null) return;
        Button btn = currentButton();
        if (btn != null) {
            btn.setText(PrefsHelper.createColoredNumberText(context, unlock.fee, R.string.income_expense_record_mili));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PayClickEvent event = new PayClickEvent();
                    event.type = 1;
                    event.vipType = unlock.vipType;
                    if (listener != null) {
                        listener.onPurchaseItemClick(event);
                    }
                    LogDispatcher.reportReadUnlockByRice(context, bookId, comicId, AnalyticsUtil.getTypeName(episodeId));
                }
            });
            buttonCount++;
        }
        // If the priced button took the last free slot, this returns null and the VIP button is
        // dropped.
        btn = currentButton();
        if (btn == null) return;
        btn.setBackground(context.getResources().getDrawable(R.drawable.player_dialog_purchase_vip_bg));
        btn.setText(context.getResources().getString(R.string.detail_dialog_unlock_vip_text, AppUtils.getVipLabel(context, unlock.vipType)));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayClickEvent event = new PayClickEvent();
                event.type = 2;
                event.vipType = unlock.vipType;
                if (listener != null) {
                    listener.onPurchaseItemClick(event);
                }
                LogDispatcher.reportReadBuyVip(context, bookId, comicId, AnalyticsUtil.getTypeName(episodeId));
            }
        });
        buttonCount++;
    }

    /**
     * Uses up to two slots, the first labelled with message and the second with btnWords. Both
     * forward the same action to unsupportedClickListener and send no PayClickEvent or analytics
     * report.
     */
    private void bindUnsupportedItem(final BuyEpisodeInfoResult.NewUnsupportedItem unsupported) {
        if (unsupported == null) return;
        Button btn = currentButton();
        if (btn != null) {
            btn.setText(unsupported.message);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (unsupportedClickListener != null) {
                        unsupportedClickListener.onLinkClick(unsupported.action);
                    }
                }
            });
            buttonCount++;
        }
        btn = currentButton();
        if (btn == null) return;
        btn.setText(unsupported.btnWords);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (unsupportedClickListener != null) {
                    unsupportedClickListener.onLinkClick(unsupported.action);
                }
            }
        });
        buttonCount++;
    }

    /**
     * Binds a single VIP-background button that sends type 7 with the item's vipType.
     */
    private void bindVipExclusive(final BuyEpisodeInfoResult.NewVipExclusiveItem vipExclusive) {
        if (vipExclusive == null) return;
        Button btn = currentButton();
        if (btn == null) return;
        btn.setBackground(context.getResources().getDrawable(R.drawable.player_dialog_purchase_vip_bg));
        btn.setText(context.getResources().getString(R.string.detail_dialog_vip_exclusive_hint, AppUtils.getVipLabel(context, vipExclusive.vipType)));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayClickEvent event = new PayClickEvent();
                event.type = 7;
                event.vipType = vipExclusive.vipType;
                if (listener != null) {
                    listener.onPurchaseItemClick(event);
                }
                LogDispatcher.reportReadBuyVip(context, bookId, comicId, AnalyticsUtil.getTypeName(episodeId));
            }
        });
        buttonCount++;
    }

    /**
     * Same shape as bindVipExclusive, but with a different hint string and event type 8.
     */
    private void bindVipFirstSee(final BuyEpisodeInfoResult.NewVipFirstSeeItem vipFirstSee) {
        if (vipFirstSee == null) return;
        Button btn = currentButton();
        if (btn == null) return;
        btn.setBackground(context.getResources().getDrawable(R.drawable.player_dialog_purchase_vip_bg));
        btn.setText(context.getResources().getString(R.string.detail_dialog_vip_exclusive_text, AppUtils.getVipLabel(context, vipFirstSee.vipType)));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayClickEvent event = new PayClickEvent();
                event.type = 8;
                event.vipType = vipFirstSee.vipType;
                if (listener != null) {
                    listener.onPurchaseItemClick(event);
                }
                LogDispatcher.reportReadBuyVip(context, bookId, comicId, AnalyticsUtil.getTypeName(episodeId));
            }
        });
        buttonCount++;
    }

    /**
     * Follows the two-slot pattern of bindUnlockItem, with type 9 for the priced button and type
     * 10 for the VIP one. In feeType 7 it runs first, so from an empty panel it fills both slots
     * and the ad, price and pack options that follow find none.
     */
    private void bindVipFreeSee(final BuyEpisodeInfoResult.NewVipFreeSeeItem vipFreeSee) {
        if (vipFreeSee == null) return;
        Button btn = currentButton();
        if (btn != null) {
            btn.setText(PrefsHelper.createColoredNumberText(context, vipFreeSee.fee, R.string.income_expense_record_mili));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PayClickEvent event = new PayClickEvent();
                    event.type = 9;
                    event.vipType = vipFreeSee.vipType;
                    if (listener != null) {
                        listener.onPurchaseItemClick(event);
                    }
                    LogDispatcher.reportReadBuyByRice(context, bookId, comicId, AnalyticsUtil.getTypeName(episodeId));
                }
            });
            buttonCount++;
        }
        btn = currentButton();
        if (btn == null) return;
        btn.setBackground(context.getResources().getDrawable(R.drawable.player_dialog_purchase_vip_bg));
        btn.setText(context.getResources().getString(R.string.detail_dialog_unlock_vip_text, AppUtils.getVipLabel(context, vipFreeSee.vipType)));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayClickEvent event = new PayClickEvent();
                event.type = 10;
                event.vipType = vipFreeSee.vipType;
                if (listener != null) {
                    listener.onPurchaseItemClick(event);
                }
                LogDispatcher.reportReadBuyVip(context, bookId, comicId, AnalyticsUtil.getTypeName(episodeId));
            }
        });
        buttonCount++;
    }

    public void hide() {
        // GONE, so the panel also gives up its layout space.
        rootView.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        // INVISIBLE and GONE both count as not showing.
        return rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * comicId is passed to every analytics report sent from the click handlers.
     */
    public void setComicId(int comicId) {
        this.comicId = comicId;
    }

    public void setUnsupportedClickListener(PurchaseOptionsView.UnsupportedListener listener) {
        this.unsupportedClickListener = listener;
    }

    /**
     * Size 1 sets both buttons to 200 by 40 dp and size 0 to 250 by 50 dp, converted to pixels by
     * SizeUtils, while any other value changes nothing. The casts require both buttons to sit
     * directly in a ConstraintLayout.
     */
    public void applyButtonSize(int size) {
        if (size == 1) {
            ConstraintLayout.LayoutParams primaryParams = (ConstraintLayout.LayoutParams) primaryButton.getLayoutParams();
            primaryParams.width = SizeUtils.dp2px(200.0f);
            primaryParams.height = SizeUtils.dp2px(40.0f);
            ConstraintLayout.LayoutParams secondaryParams = (ConstraintLayout.LayoutParams) secondaryButton.getLayoutParams();
            secondaryParams.width = SizeUtils.dp2px(200.0f);
            secondaryParams.height = SizeUtils.dp2px(40.0f);
            secondaryButton.setLayoutParams(secondaryParams);
        } else {
            if (size != 0) return;
            ConstraintLayout.LayoutParams primaryParams = (ConstraintLayout.LayoutParams) primaryButton.getLayoutParams();
            primaryParams.width = SizeUtils.dp2px(250.0f);
            primaryParams.height = SizeUtils.dp2px(50.0f);
            ConstraintLayout.LayoutParams secondaryParams = (ConstraintLayout.LayoutParams) secondaryButton.getLayoutParams();
            secondaryParams.width = SizeUtils.dp2px(250.0f);
            secondaryParams.height = SizeUtils.dp2px(50.0f);
            secondaryButton.setLayoutParams(secondaryParams);
        }
    }

    /**
     * A null info returns at once, leaving the panel, its visibility and its buttons as they were.
     */
    public void bind(BuyEpisodeInfoResult.BuyEpisodeInfo info, PurchaseOptionsView.PurchaseListener listener) {
        if (info == null) return;
        // Swallow clicks so they do not fall through the panel.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Resetting the counter makes a rebind start again from the secondary slot, overwriting
        // the labels and handlers set by the previous bind.
        buttonCount = 0;
        this.listener = listener;
        // The panel is made visible before any slot is filled, so it shows even if no option ends
        // up bound.
        rootView.setVisibility(View.VISIBLE);
        buyType = info.feeType;
        // Each case calls its helpers in priority order, since the first helpers claim the two
        // slots. Example for feeType 1 with a subscription, adUnlock 2, fullPrice 0 and one pack
        // item: the subscription takes the secondary slot, the ad option takes the primary one,
        // the price is skipped for its zero fee, and the pack finds no slot. A feeType outside 1
        // to 7 binds nothing.
        switch (buyType) {
            case 1:
                bindSubscription(info.newSubscription);
                bindAdUnlock(info.adUnlock);
                bindPriceButton(info.fullPrice);
                bindPackItems(info.packBuyItems);
                break;
            case 2:
                bindUnlockItem(info.newUnlock);
                bindAdUnlock(info.adUnlock);
                break;
            case 3:
                bindVipExclusive(info.newVipExclusive);
                break;
            case 4:
                bindPriceButton(info.newTotalBuy != null ? info.newTotalBuy.fee : 0);
                break;
            case 5:
                bindVipFirstSee(info.newVipFirstSee);
                break;
            case 6:
                bindUnsupportedItem(info.newUnsupported);
                break;
            case 7:
                bindVipFreeSee(info.newVipFreeSee);
                bindAdUnlock(info.adUnlock);
                bindPriceButton(info.fullPrice);
                bindPackItems(info.packBuyItems);
                break;
        }
        // Hide the first slot that was left unused.
        if (currentButton() != null) {
            // With one option bound this hides the primary slot, with none it hides the secondary
            // slot, and with two currentButton is null so nothing is hidden.
            currentButton().setVisibility(View.GONE);
        }
    }
}
