/*
 * Turns one integer state into a row count and view types, so subclasses only supply their content
 * count and their type 0 rows. States 2, 4 and 5 replace the list with one full row; state 0 shows
 * the content plus an optional scroll-loading footer; any other state shows the content plus one
 * footer, of type 3 in state 3 and type 1 otherwise. setState stores the value and refreshes
 * everything, while the footer flag is only read on the next refresh and the two listeners only
 * when rows are created.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.layouts.LoadingImageView;
import com.sysato.comic.layouts.LoadingView;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.layouts.viewholders.BlankViewHolder2;
import com.sysato.comic.layouts.viewholders.ContainerViewHolder;
import com.sysato.comic.layouts.viewholders.LoadingEmptyViewHolder;
import com.sysato.comic.layouts.viewholders.LoadingViewHolder;
import com.sysato.comic.layouts.viewholders.SpacerViewHolder;

// 用于承载大多数加载状态的Adapter
public abstract class StateListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private int state;
    private boolean footerVisible = false;
    /**
     * When false, getItemViewType returns the state for every position and the subclass maps
     * positions itself.
     */
    private boolean useStateViewType = true;

    private View.OnClickListener retryClickListener, errorClickListener;

    protected Context context;

    public StateListAdapter(Context context) {
        super();
        this.context = context;
    }

    public int getState() {
        return state;
    }

    public boolean getFooterVisible() {
        return footerVisible;
    }

    /**
     * State rows need no binding, so this does nothing; subclasses bind type 0 and call this for
     * every other type.
     */
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // override me
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View itemView;
        AbsListView.LayoutParams layoutParams;

        switch (type) {
            // 滚动加载
            case 1:
                LoadingImageView imageView = new LoadingImageView(context);
                return new ContainerViewHolder(imageView);

            // 加载中
            case 2:
                LoadingView loadingView = new LoadingView(context);
                layoutParams = new AbsListView.LayoutParams(-1, -1);
                loadingView.setLayoutParams(layoutParams);

                return new LoadingViewHolder(loadingView);

            // 列表结束
            case 3:
                itemView = LayoutInflater.from(context).inflate(R.layout.list_error_layout, parent, false);
                layoutParams = new AbsListView.LayoutParams(-1, -2);
                itemView.setLayoutParams(layoutParams);
                // Listeners are read when the row is created, so setErrorClickListener and
                // setRetryClickListener must be called before the state that shows these rows.
                itemView.findViewById(R.id.list_error_btn).setOnClickListener(errorClickListener);

                return new SpacerViewHolder(itemView);

            // 加载失败
            case 4:
                itemView = LayoutInflater.from(context).inflate(R.layout.list_error_layout, parent, false);
                layoutParams = new AbsListView.LayoutParams(-1, -1);
                itemView.setLayoutParams(layoutParams);
                itemView.findViewById(R.id.list_error_btn).setOnClickListener(retryClickListener);

                return new BlankViewHolder2(itemView);

            // 内容为空
            case 5:
                itemView = LayoutInflater.from(context).inflate(R.layout.loading_empty_view, parent, false);
                layoutParams = new AbsListView.LayoutParams(-1, -1);
                itemView.setLayoutParams(layoutParams);

                TextView txtView = itemView.findViewById(R.id.loading_empty_text);
                // The empty text is fixed here, so a subclass that needs other text must create
                // type 5 itself.
                txtView.setText(R.string.category_content_empty);

                return new LoadingEmptyViewHolder(itemView);
            default:
                break;
        }

        // Types outside 1 to 5, type 0 among them, return null, so every subclass must create its
        // own type 0 rows.
        return null;
    }

    @Override
    public int getItemCount() {
        // State 0 with 10 items and the footer visible gives 11 rows; state 3 with 10 items gives
        // 11 whatever footerVisible says.
        if (state == 5 || state == 4 || state == 2) {
            return 1;
        } else if (state == 0) {
            return getContentCount() + (footerVisible ? 1 : 0);
        } else {
            return getContentCount() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (!useStateViewType) {
            return state;
        }
        if (state == 2 || state == 5 || state == 4) {
            return state;
        }

        // Only the single row after the content reaches this check: state 3 shows the end-of-list
        // row there and other states the scroll-loading row.
        if (position == getContentCount()) {
            if (state == 3) {
                return 3;
            }
            return 1;
        }

        return 0;
    }

    protected void setUseStateViewType(boolean useStateViewType) {
        this.useStateViewType = useStateViewType;
    }

    protected abstract int getContentCount();

    public void setRetryClickListener(View.OnClickListener onClickListener) {
        retryClickListener = onClickListener;
    }

    public void setErrorClickListener(View.OnClickListener onClickListener) {
        errorClickListener = onClickListener;
    }

    /**
     * Does not notify the list; the change shows on the next setState or refresh.
     */
    public void setFooterVisible(boolean visible) {
        footerVisible = visible;
    }

    public void setState(int newState) {
        state = newState;
        notifyDataSetChanged();
    }
}
