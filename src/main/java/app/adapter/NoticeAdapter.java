/*
 * Fills a list of system messages, drawn from two model types (notice items and manga message
 * items), into recycled SystemMessageItemView rows. Callers hand over a list with setMessages or
 * setEmptyMessages, which also set the message count and the base adapter's state. getDataCount
 * and getDataItem read those fields, and getDataView builds or reuses a row and passes it to
 * bindMessage. Both click listeners are stored here and attached on each bind, so they should be
 * set before rows are drawn.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sysato.comic.layouts.items.SystemMessageItemView;
import com.sysato.comic.models.MangaMessageResult;
import com.sysato.comic.models.NoticeResult;

import app.selection.AppUtils;

import java.util.ArrayList;

public class NoticeAdapter extends BaseLoadingAdapter {

    /**
     * Number of message rows, kept apart from items so that setEmptyMessages can hold a list while
     * reporting no messages.
     */
    private int messageCount = 0;

    private View.OnClickListener backClickListener;

    private View.OnClickListener frontClickListener;

    private Context viewContext;

    public NoticeAdapter(Context context) {
        super(context);
        viewContext = context;
    }

    /**
     * Copies the title, read flag, content and formatted date onto the front view. Both background
     * views get the row position as a tag so the shared listeners can tell rows apart, and the
     * front view is tagged with the content text. A null item, or an item of any other type,
     * leaves the row unbound.
     */
    private void bindMessage(int position, SystemMessageItemView itemView) {
        Object item = getDataItem(position);

        if (item != null && item instanceof NoticeResult.NoticeItem) {
            NoticeResult.NoticeItem message = (NoticeResult.NoticeItem) item;
            itemView.getFrontView().setTitle(message.title);
            // Here isNew is an int, so only the value 1 counts as unread; the manga branch below
            // reads a boolean instead.
            itemView.getFrontView().setReadStatus(message.isNew != 1);
            itemView.getFrontView().setContent(message.content);
            itemView.getFrontView().setDate(AppUtils.formatDate(message.createTime));
            itemView.getFrontView().getBgView().setTag(position);
            itemView.getFrontView().getBgView().setOnClickListener(frontClickListener);
            itemView.getBackView().getBgView().setTag(position);
            itemView.getBackView().getBgView().setOnClickListener(backClickListener);
            itemView.getFrontView().setTag(message.content);
        } else if (item != null && item instanceof MangaMessageResult.MangaMessageItemResult) {
            MangaMessageResult.MangaMessageItemResult message = (MangaMessageResult.MangaMessageItemResult) item;
            itemView.getFrontView().setTitle(message.title);
            itemView.getFrontView().setReadStatus(!message.isNew);
            itemView.getFrontView().setContent(message.content);
            itemView.getFrontView().setDate(AppUtils.formatDate(message.create_time));
            itemView.getFrontView().getBgView().setTag(position);
            itemView.getFrontView().getBgView().setOnClickListener(frontClickListener);
            itemView.getBackView().getBgView().setTag(position);
            itemView.getBackView().getBgView().setOnClickListener(backClickListener);
            itemView.getFrontView().setTag(message.content);
        }
    }

    @Override
    public int getDataCount() {
        // State 0 counts only message rows. Any other state adds one row after them, so after
        // setEmptyMessages the count is 1.
        if (state == 0) {
            return messageCount;
        }

        return messageCount + 1;
    }

    @Override
    public Object getDataItem(int position) {
        // Returns null when items is null or empty, or when position - 1 reaches messageCount;
        // otherwise it indexes items directly by position.
        if (items == null || items.size() <= 0 || (position - 1) >= messageCount) {
            return null;
        }

        return items.get(position);
    }

    @Override
    public View getDataView(int position, View convertView, ViewGroup parent) {
        SystemMessageItemView itemView = null;

        if (convertView == null) {
            itemView = new SystemMessageItemView(viewContext);
            convertView = itemView;
        } else {
            // A reused row is cast without a check, so every convertView handed back is expected
            // to be a SystemMessageItemView.
            itemView = (SystemMessageItemView) convertView;
            itemView.resetView();
        }

        bindMessage(position, itemView);

        return convertView;
    }

    public void setEmptyMessages(ArrayList<Object> infos) {
        items = infos;
        messageCount = 0;
        setState(2);
    }

    public void setMessages(ArrayList<Object> infos) {
        items = infos;
        // infos must not be null here, because its size is read straight away.
        messageCount = items.size();
        setState(0);
    }

    public void setBackClickListener(View.OnClickListener clickListener) {
        backClickListener = clickListener;
    }

    public final void setFrontClickListener(View.OnClickListener clickListener) {
        frontClickListener = clickListener;
    }
}
