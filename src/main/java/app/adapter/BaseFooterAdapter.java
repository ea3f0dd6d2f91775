/*
 * Wraps subclass data in a list adapter that can add one status row after the data, chosen by an
 * integer state: 0 shows data only, 1 loading, 2 empty, 3 error, and 4 hands every row to the
 * subclass's extra view. Subclasses supply the data count, items and views. Callers set the sizes,
 * message and retry listener, then drive the list through setState, which triggers a refresh. The
 * status views are built on first use and kept for reuse, so their first build fixes most of what
 * they show.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.LoadingImageView;
import com.sysato.comic.layouts.LoadingView;

import java.util.ArrayList;

public abstract class BaseFooterAdapter extends BaseAdapter {

    protected Context context;
    /**
     * Also the view type of the status row; 0 means no status row is added.
     */
    protected int state;
    /**
     * Read only by isLoadingEnabled in this class.
     */
    protected boolean moreAvailable = true;
    private TextView emptyText;
    private LinearLayout errorLayout;
    private LoadingView loadingView;
    private LoadingImageView progressView;
    private View emptyView;
    private View errorView;
    private View.OnClickListener retryListener;
    private String emptyMessage;
    private int bottomInset;
    private int itemHeight;
    private int itemWidth;
    private int topInset;

    private static final ArrayList<String> tags = new ArrayList();

    public BaseFooterAdapter(Context ctx) {
        this.context = ctx;
        this.state = 0;
    }

    /**
     * Builds the small progress view once; later calls reuse it.
     */
    private void ensureProgressView() {
        if (this.progressView == null) {
            this.progressView = new LoadingImageView(this.context);
        }
    }

    private void ensureLoadingView()
    {
        if (this.loadingView == null) {
                this.loadingView = new LoadingView(this.context);
                // The size is fixed at creation, so sizes set after the first loading row is shown
                // do not apply; e.g. height 800 with a bottom inset of 100 and a top inset of 0
                // gives a 700-pixel row.
                this.loadingView.setLayoutParams(new AbsListView.LayoutParams(this.itemWidth,this.itemHeight - this.topInset - this.bottomInset));
        }
    }

    public final int getState() {
        return this.state;
    }

    /**
     * True only in state 0 and while more data is reported available.
     */
    public final boolean isLoadingEnabled() {
        return (this.state == 0) && this.moreAvailable;
    }

    /**
     * Covers the types 0 to 4 that getItemViewType returns.
     */
    public int getViewTypeCount() {
        return 5;
    }

    public int getCount() {
        int count = getDataCount();
        // Any non-zero state adds exactly one row; e.g. 10 items in state 3 give 11 rows, with the
        // error view at position 10.
        if (this.state != 0) {
            count++;
        }
        return count;
    }

    /**
     * Status rows have no item, so they give null.
     */
    public Object getItem(int position) {
        int type = getItemViewType(position);
        if (type == 0) {
            return getDataItem(position);
        }
        return null;
    }

    public long getItemId(int position) {
        return 0L;
    }

    public int getItemViewType(int position) {
        // State 4 applies to every position, so data rows also go to getExtraView and getItem
        // returns null for all of them.
        if (this.state == 4) {
            return this.state;
        }
        // Otherwise only the row just past the data, at position getDataCount(), takes the state's
        // type.
        if ((this.state == 0) || (position != getDataCount())) {
            return 0;
        }
        return this.state;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == 0)
            return getDataView(position, convertView, parent);
        if (1 == type) {
            // Position 0 means there are no data rows, so the full-size loading view fills the
            // list; after data a small progress view is used instead.
            if (position == 0) {
                ensureLoadingView();
                return this.loadingView;
            }
            ensureProgressView();
            return this.progressView;
        }
        if (4 == type)
            return getExtraView(position, convertView, parent);
        if (2 == type)
        {
            if (this.emptyView == null)
            {
                this.emptyView = LayoutInflater.from(this.context).inflate(R.layout.loading_empty_view, null);
                this.emptyText = ((TextView)this.emptyView.findViewById(R.id.loading_empty_text));
                // The message is read only when the view is first inflated, so setEmptyMessage
                // must be called before the first empty row.
                this.emptyText.setText(this.emptyMessage);
                this.emptyView.setLayoutParams(new AbsListView.LayoutParams(this.itemWidth,this.itemHeight - this.topInset - this.bottomInset));
                this.emptyView.setOnClickListener(null);
            }
            return this.emptyView;
        }
        if (3 == type)
        {
            if (this.errorView == null)
            {
                this.errorView = LayoutInflater.from(this.context).inflate(R.layout.list_error_layout, null);
                this.errorLayout = ((LinearLayout)this.errorView.findViewById(R.id.list_error_btn));
                // The retry listener is captured on first inflation, so it must be set before the
                // first error row.
                this.errorLayout.setOnClickListener(this.retryListener);
            }
           // Unlike the other status views, the error view is resized on each call: full size when
           // it is the only row, wrap content (-2) as a footer.
           if(position == 0){
              this.errorView.setLayoutParams(new AbsListView.LayoutParams(this.itemWidth,this.itemHeight - this.topInset - this.bottomInset));
            }else{
              this.errorView.setLayoutParams(new AbsListView.LayoutParams(-2,-2));
            }
            return this.errorView;
        }
        return null;
    }

    public abstract int getDataCount();

    public abstract Object getDataItem(int position);

    public abstract View getDataView(int position, View convertView, ViewGroup parent);

    /**
     * Supplies every row while the state is 4, for positions 0 up to the data count.
     */
    public abstract View getExtraView(int position, View convertView, ViewGroup parent);

    public final void setEmptyMessage(int resourceId) {
        this.emptyMessage = this.context.getResources().getString(resourceId);
    }

    public final void setRetryListener(View.OnClickListener retryListener) {
        this.retryListener = retryListener;
    }

    public final void setItemHeight(int height) {
        this.itemHeight = height;
    }

    public final void setItemWidth(int width) {
        this.itemWidth = width;
    }

    /**
     * Notifies the list so the count and view types are recomputed for the new state.
     */
    public final void setState(int state)
    {
        this.state = state;
        notifyDataSetChanged();
    }

    public final void setBottomInset(int inset) {
        this.bottomInset = inset;
    }
}
