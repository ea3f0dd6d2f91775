/*
 * Lists recharge records on top of a footer-capable list adapter, building one RechargeItemView
 * per record. setItems decides the base state and holds the list and its size; getDataCount,
 * getDataItem and getDataView read them back.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sysato.comic.layouts.items.RechargeItemView;
import com.sysato.comic.models.RechargeRecordResult;

import java.util.ArrayList;

public class RechargeRecordAdapter extends BaseFooterAdapter {
    private ArrayList<Object> items;
    private int count;

    public RechargeRecordAdapter(Context context, int empty_message) {
        super(context);
        setEmptyMessage(empty_message);
    }

    @Override
    public int getDataCount() {
        return count;
    }

    @Override
    public Object getDataItem(int position) {
        // Positions at or past count yield null, and getDataView then returns the row without
        // filling it.
        if (items == null || position >= count) {
            return null;
        }

        return items.get(position);
    }

    @Override
    public View getDataView(int position, View convertView, ViewGroup parent) {
        RechargeItemView itemView = convertView == null ? new RechargeItemView(context) : (RechargeItemView) convertView;
        Object item = getDataItem(position);

        if (item != null) {
            RechargeRecordResult.RechargeRecordData data = (RechargeRecordResult.RechargeRecordData)item;
            int riceCount = data.rice;

            // -1 marks a field the record lacks, so its setter is skipped; the vip and month card
            // fields below follow the same rule.
            if (riceCount != -1) {
                itemView.setRechargeNum(riceCount);
            }

            int vipDays = data.vip;
            if (vipDays != -1) {
                int utimes = data.utimes;
                itemView.setVipText(vipDays, utimes);
            }

            int monthCard = data.monthCard;

            if (monthCard != -1) {
                itemView.setMonthCard(monthCard);
            }

            int utimes = data.utimes;
            String type = data.price;
            itemView.setSourceText(utimes, type);
            int create_time = data.createdAt;
            itemView.setDate(create_time);
            itemView.resetLayout();
        }

        return itemView;
    }

    @Override
    public View getExtraView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * A null list sets state 3 and keeps the old items. An empty first result with nothing more to
     * load sets state 2 and leaves items null. Any other case, including an empty list after
     * earlier data, replaces items, count and moreAvailable and sets state 0; for example 0 items
     * with hasMore true give count 0 in state 0.
     */
    public final void setItems(ArrayList<Object> infos, boolean hasMore) {
        if (infos == null) {
            setState(3);
        } else {
            if (items == null && !hasMore && infos.size() == 0) {
                setState(2);
            } else {
                items = infos;
                count = items.size();
                moreAvailable = hasMore;
                setState(0);
            }
        }
    }
}
