package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.book.fiction.R;

import java.util.ArrayList;

/**
 * List adapter whose loading, empty and error rows replace data rows rather than being added.
 * getCount adds no extra row for them. State 0 shows data, 1 loading, 2 empty and 3 error.
 */
public abstract class BaseLoadingAdapter extends BaseAdapter {

    protected ArrayList<Object>     items;
    protected int                   state;
    private LinearLayout            errorLayout;
    private View                    errorView;
    private String                  emptyMessage;           // The message for the empty state
    private View                    loadingView;
    protected Context               context;
    private TextView                emptyText;
    private View.OnClickListener    retryListener;          // Error retry listener
    private View                    emptyView;              // The empty state view

    public final int getState() {
        return this.state;
    }

    public BaseLoadingAdapter(Context context) {
        this.context = context;
    }

    public final void setEmptyMessage(int id) {
        this.emptyMessage = this.context.getResources().getString(id);
    }

	public final void setRetryListener(View.OnClickListener listener) {
		this.retryListener = listener;
	}

    public final void setState(int value) {
        this.state = value;
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return getDataCount();
    }

    public Object getItem(int position) {
        int type = getItemViewType(position);
        // Rows taken over by a state view have no data object.
        if (type == 0) {
            return getDataItem(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getViewTypeCount() {
        // getItemViewType returns the state itself, so this count must stay above every state
        // value used.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last data position is swapped, and only while state is non-zero. With 5 rows
        // and state 1, row 4 shows the loading view.
        if (position == getDataCount() - 1) {
            if (this.state != 0) {
                return this.state;
            }
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == 0) {
            return getDataView(position, convertView, parent);
        } else {
            if (convertView != null) {
                return convertView;
            }
            if (1 == type) {
                // A recycled state view is reused; a new one is built when the cached one is
                // already shown in another row.
                if (this.loadingView == null || this.loadingView.getParent() != null) {
                    this.loadingView = LayoutInflater.from(this.context).inflate(R.layout.loading_view, null);
                }
                return this.loadingView;

            } else if (2 == type) {
				if (this.emptyView == null || this.emptyView.getParent() != null)
				{
					// The empty message is read only on inflation, so calling
					// setEmptyMessage later does not update a view that already exists.
					this.emptyView = LayoutInflater.from(this.context).inflate(R.layout.loading_empty_view, null);
					this.emptyText = (TextView)this.emptyView.findViewById(R.id.loading_empty_text);
					this.emptyText.setText(this.emptyMessage);
				}

				return this.emptyView;

			} else if (3 == type) {
                if (this.errorView == null || this.errorView.getParent() != null) {
                    this.errorView = LayoutInflater.from(this.context).inflate(R.layout.list_error_layout, null);
                    this.errorLayout = (LinearLayout)this.errorView.findViewById(R.id.list_error_btn);
                    // The retry listener is captured on inflation, so set it before the first error
                    // row is shown.
                    this.errorLayout.setOnClickListener(this.retryListener);
                }

				return this.errorView;
			}
        }

        // State values other than 0-3 reach this point and produce no view.
        return null;
    }

    /**
     * Must give our data size
     * @return int Data size
     */
    public abstract int getDataCount();

    /**
     * Must give our data object
     * @param position
     * @return Object Data object
     */
    public abstract Object getDataItem(int position);

    /**
     * Must get our data item view
     * @param position
     * @param convertView
     * @param parent
     * @return View Built view
     */
    public abstract View getDataView(int position, View convertView, ViewGroup parent);
}
