/*
 * Shows a ranked list of cartoons on top of StateListAdapter, which supplies the loading, error,
 * empty and footer rows. This class counts the cartoons, inflates and binds type 0 rows, and hands
 * every other view type back to the base class. setCartoons stores the list and moves the adapter
 * into content state, or into state 5 for a null or empty list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.book.fiction.R;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.layouts.viewholders.CartoonRankViewHolder;
import com.sysato.comic.models.rank.RankCartoonResult;

import java.util.ArrayList;

public class RankCartoonAdapter extends StateListAdapter {
    private ArrayList<RankCartoonResult.RankCartoon> cartoons;

    private View.OnClickListener itemClickListener;

    public RankCartoonAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getContentCount() {
        return cartoons == null ? 0 : cartoons.size();
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        int type = getItemViewType(position);

        switch (type) {
            case 0:
                // The base class gives type 0 only to positions below getContentCount, so this
                // index stays within cartoons.
                RankCartoonResult.RankCartoon rankCartoon = cartoons.get(position);
                if (rankCartoon != null) {
                    CartoonRankViewHolder cartoonRankViewHolder = (CartoonRankViewHolder) holder;
                    cartoonRankViewHolder.bindData(rankCartoon);
                    cartoonRankViewHolder.itemView.setOnClickListener(itemClickListener);
                }
                break;
            default:
                super.onBindViewHolder(holder, position);
                break;
        }
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View itemView;

        switch (type) {
            case 0:
                itemView = LayoutInflater.from(context).inflate(R.layout.fragment_rank_item_layout, parent, false);
                return new CartoonRankViewHolder(itemView);
            default:
                return super.onCreateViewHolder(parent, type);
        }
    }

    public void setItemClickListener(View.OnClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    public void setCartoons(ArrayList<RankCartoonResult.RankCartoon> cartoonResults, boolean footerVisible) {
        this.cartoons = cartoonResults;
        // The footer flag is stored before setState because setFooterVisible does not notify; the
        // refresh that setState triggers then counts the footer row.
        setFooterVisible(footerVisible);
        if (cartoons != null && cartoons.size() > 0) {
            setState(0);
        } else {
            // A null or empty list gives state 5, which the base class draws as one full-size
            // empty view.
            setState(5);
        }
    }
}
