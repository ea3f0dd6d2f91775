/*
 * Drives a RecyclerView of other-message cards followed by at most one extra footer row.
 * footerType is the switch: 0 means no footer, and any other value both adds one row and becomes
 * that row's view type, chosen from a full-screen loading view, a loading image, empty text and
 * two error layouts. setData picks the footer from whether the list is empty, setFooterType lets
 * callers switch it later, and both refresh the whole list. Footer rows take their text and click
 * listener when they are created and are never bound again, so the resource ids and listeners must
 * be set beforehand.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.layouts.LoadingImageView;
import com.sysato.comic.layouts.LoadingView;
import com.sysato.comic.layouts.items.OtherMessageItemView;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.layouts.viewholders.ContainerViewHolder;
import com.sysato.comic.layouts.viewholders.LoadingViewHolder;
import com.sysato.comic.layouts.viewholders.SimpleViewHolder;
import com.sysato.comic.layouts.viewholders.SpacerViewHolder;
import com.sysato.comic.models.OtherMessageResult;

import java.util.ArrayList;

public class OtherMessageAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private Context context;
    private ArrayList<OtherMessageResult.OtherMessageData> data;
    /**
     * Only handed back to callers through getHasMore; it has no effect on the row count.
     */
    private boolean hasMore;
    /**
     * Size of data as fixed by setData; getItem and the row count rely on this value rather than
     * on the list itself.
     */
    private int dataCount;
    private int footerType;

    private int emptyTextResId;
    private int errorTextResId;

    private View.OnClickListener itemClickListener;
    private View.OnClickListener errorClickListener;

    public static class MessageItemHolder extends BaseViewHolder {
        private OtherMessageItemView card;

        public MessageItemHolder(View itemView) {
            super(itemView);
            card = (OtherMessageItemView) itemView;
        }
    }

    public OtherMessageAdapter(Context context) {
        super();
        this.context = context;
    }

    /**
     * Builds the error footer. Type 4 fills the parent in both directions (-1 is MATCH_PARENT),
     * while type 5 is as wide as the parent and as tall as the loading_height dimension. Tapping
     * anywhere on the row fires errorClickListener as it stood when the row was created.
     */
    private BaseViewHolder createErrorHolder(int type) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_error_layout, null);
        AbsListView.LayoutParams layoutParams;

        if (type == 4) {
            layoutParams = new AbsListView.LayoutParams(-1, -1);
            itemView.setLayoutParams(layoutParams);
        } else {
            Resources res = context.getResources();
            int height = (int) res.getDimension(R.dimen.loading_height);
            layoutParams = new AbsListView.LayoutParams(-1, height);
            itemView.setLayoutParams(layoutParams);
        }

        BaseViewHolder holder = new SpacerViewHolder(itemView);

        TextView textView = itemView.findViewById(R.id.error_text);
        textView.setText(errorTextResId);

        itemView.setOnClickListener(errorClickListener);

        return holder;
    }

    public boolean getHasMore() {
        return hasMore;
    }

    /**
     * Returns null for a missing list or any position outside 0 to dataCount - 1, so the footer
     * position yields null.
     */
    public OtherMessageResult.OtherMessageData getItem(int position) {
        if (data == null) {
            return null;
        }

        if (position >= 0 && position < dataCount) {
            return data.get(position);
        }

        return null;
    }

    public Object getData() {
        return data;
    }

    public int getFooterType() {
        return footerType;
    }

    @Override
    public int getItemCount() {
        // Example: 10 messages with footerType 2 give 11 rows; footerType 0 gives 10.
        return footerType == 0 ? dataCount : dataCount + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Message positions map to type 0, and the one position past them maps to footerType; with
        // dataCount 10 and footerType 4, position 10 gets type 4.
        return (footerType == 0 || position < dataCount) ? 0 : footerType;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        // Only type 0 rows are bound here; footer rows got their content when onCreateViewHolder
        // built them.
        switch (viewType) {
            case 1:
            default:
                break;
            case 0:
                OtherMessageResult.OtherMessageData item = getItem(position);
                if (item != null) {
                    MessageItemHolder messageItemHolder = (MessageItemHolder) holder;
                    messageItemHolder.card.setData(item);
                    // The position tag lets the one shared itemClickListener tell which card was
                    // tapped.
                    messageItemHolder.card.setTag(position);
                    messageItemHolder.card.setOnClickListener(itemClickListener);
                }
                break;
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        DisplayMetrics displayMetrics;
        AbsListView.LayoutParams layoutParams;
        LinearLayout loadingView;
        SimpleViewHolder emptyHolder;
        TextView emptyText;
        View emptyView;

        switch (viewType) {
            case 0:
                OtherMessageItemView itemView = new OtherMessageItemView(context);
                return new MessageItemHolder(itemView);
            case 1:
                displayMetrics = context.getResources().getDisplayMetrics();
                loadingView = new LoadingView(context);
                // The type 1 loading view is sized to the full display in pixels rather than to
                // the parent.
                layoutParams = new AbsListView.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels);
                loadingView.setLayoutParams(layoutParams);
                return new LoadingViewHolder(loadingView);
            case 2:
                LoadingImageView imageView = new LoadingImageView(context);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
                layoutParams = new AbsListView.LayoutParams(-1, -2);
                imageView.setLayoutParams(layoutParams);
                return new ContainerViewHolder(imageView);
            case 3:
                emptyView = LayoutInflater.from(context).inflate(R.layout.loading_empty_view, null);
                emptyText = emptyView.findViewById(R.id.loading_empty_text);
                layoutParams = new AbsListView.LayoutParams(-1, -2);
                emptyView.setLayoutParams(layoutParams);
                emptyHolder = new SimpleViewHolder(emptyView);
                emptyText.setText(emptyTextResId);
                return emptyHolder;
            case 4:
            case 5:
                return createErrorHolder(viewType);
            default:
                // Unknown types return null, so setFooterType needs a value from 1 to 5 whenever
                // it adds a footer.
                return null;
        }
    }

    public void setData(ArrayList<OtherMessageResult.OtherMessageData> datas, boolean more) {
        data = datas;

        // A null or empty list becomes a single empty-text footer row (type 3) and clears hasMore,
        // whatever value more carried.
        if (data == null || data.size() <= 0) {
            footerType = 3;
            hasMore = false;
            dataCount = 0;
        } else {
            dataCount = data.size();
            footerType = 0;
            hasMore = more;
        }

        notifyDataSetChanged();
    }

    public void setEmptyTextResId(int resId) {
        this.emptyTextResId = resId;
    }

    public void setErrorClickListener(View.OnClickListener onClickListener) {
        errorClickListener = onClickListener;
    }

    public void setErrorTextResId(int resId) {
        this.errorTextResId = resId;
    }

    public void setItemClickListener(View.OnClickListener onClickListener) {
        this.itemClickListener = onClickListener;
    }

    /**
     * Changes only the footer while data and dataCount stay as they are; setting 4 after setData
     * with 5 messages gives 6 rows, the last one an error row.
     */
    public void setFooterType(int type) {
        footerType = type;
        notifyDataSetChanged();
    }
}
