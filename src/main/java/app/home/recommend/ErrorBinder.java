/*
 * Shows an error row. Clicks on its text and icon are forwarded to a retry listener, and touches
 * on its root are forwarded to a touch listener. The holder registers itself as the handler and
 * looks up the binder's current listeners only when an event arrives. As a result, the setters
 * work whether they are called before or after rows exist, and a null listener simply lets the
 * event pass.
 */
package app.home.recommend;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;

import com.drakeet.multitype.ItemViewBinder;

public class ErrorBinder extends ItemViewBinder<ErrorItem, ErrorBinder.ErrorViewHolder> {

    private View.OnClickListener retryClickListener;
    private View.OnTouchListener errorTouchListener;

    @Override
    public void onBindViewHolder(@NonNull ErrorViewHolder holder, @NonNull ErrorItem item) {
        holder.bindError(item);
    }

    @NonNull
    @Override
    public ErrorViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View errorView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.loading_read_error_view, parent, false);

        return new ErrorViewHolder(errorView);
    }

    public void setRetryClickListener(View.OnClickListener retryClickListener) {
        this.retryClickListener = retryClickListener;
    }

    /**
     * This listener's return value becomes the holder's onTouch result, so a listener that returns
     * true consumes the event.
     */
    public void setTouchListener(View.OnTouchListener errorTouchListener) {
        this.errorTouchListener = errorTouchListener;
    }

    class ErrorViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener,
            View.OnTouchListener {

        private View errorText;
        private View errorIcon;

        public ErrorViewHolder(@NonNull View itemView) {
            super(itemView);

            errorText = itemView.findViewById(R.id.text_error_view);
            errorIcon = itemView.findViewById(R.id.icon_error_view);

            // Registered once per holder, because the root view stays the same across every bind
            // of this holder.
            itemView.setOnTouchListener(this);
        }

        public void bindError(ErrorItem item) {
            errorText.setOnClickListener(this);
            errorIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (retryClickListener != null) {
                retryClickListener.onClick(v);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (errorTouchListener != null) {
                return errorTouchListener.onTouch(v, event);
            } else {
                // Returning false leaves the touch unconsumed, so the view's normal touch handling
                // goes ahead when no listener is set.
                return false;
            }
        }
    }
}
