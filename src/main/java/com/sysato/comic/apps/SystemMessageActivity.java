package com.sysato.comic.apps;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.book.fiction.R;
import com.sysato.comic.activity.DarkTitleBarActivity;
import com.sysato.comic.db.SystemMessageProvider;
import com.sysato.comic.layouts.dialog.ConfirmMessageView;
import com.sysato.comic.logics.SystemMessageStore;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.MangaMessageResult;
import com.sysato.comic.models.NoticeResult;
import com.bravovio.web.ResponseData;

import app.adapter.NoticeAdapter;
import app.config.ErrorCodes;
import app.selection.MangaMessageStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The notices of the app (kept by SystemMessageProvider) and the account's messages (kept by
 * MangaMessageStore), newest first. Tapping a message marks it read and opens its link, or shows
 * it whole; its delete button hides it. Reached by truecolor.manga://message and the person tab.
 */
public class SystemMessageActivity extends DarkTitleBarActivity {

    private ListView listView;
    private NoticeAdapter adapter;
    private ArrayList<Object> messages = new ArrayList<>();
    private Object shownMessage;

    private View.OnClickListener frontClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object item = messageAt(v.getTag());
            String url = null;
            if (item instanceof NoticeResult.NoticeItem) {
                NoticeResult.NoticeItem notice = (NoticeResult.NoticeItem) item;
                SystemMessageStore.markMessageRead(SystemMessageActivity.this, notice);
                notice.isNew = 0;
                url = notice.url;
            } else if (item instanceof MangaMessageResult.MangaMessageItemResult) {
                MangaMessageResult.MangaMessageItemResult message = (MangaMessageResult.MangaMessageItemResult) item;
                MangaMessageStore.markMessageRead(message.id);
                message.isNew = false;
                url = message.url;
            } else {
                return;
            }
            adapter.notifyDataSetChanged();
            if (!TextUtils.isEmpty(url)) {
                handleUrl(url);
            } else {
                shownMessage = item;
                showDialog("system_message_content_dialog_tag");
            }
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object item = messageAt(v.getTag());
            if (item instanceof NoticeResult.NoticeItem) {
                SystemMessageStore.markMessageHidden(SystemMessageActivity.this, ((NoticeResult.NoticeItem) item).noticeId);
            } else if (item instanceof MangaMessageResult.MangaMessageItemResult) {
                MangaMessageStore.removeMessage(((MangaMessageResult.MangaMessageItemResult) item).id);
            } else {
                return;
            }
            loadMessages();
        }
    };

    private Object messageAt(Object tag) {
        if (tag instanceof Integer) {
            int position = (Integer) tag;
            if (position >= 0 && position < messages.size()) {
                return messages.get(position);
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.system_message_title_text);
        setContentView(R.layout.activity_system_message_view);

        listView = (ListView) findViewById(R.id.system_message_list_view);
        adapter = new NoticeAdapter(this);
        adapter.setEmptyMessage(R.string.system_message_empty_text);
        adapter.setFrontClickListener(frontClickListener);
        adapter.setBackClickListener(backClickListener);
        listView.setAdapter(adapter);

        loadMessages();
        // The stored lists are shown at once; what the server has new is added when it answers.
        HttpApi.fetchNotice(SystemMessageProvider.getLatestMessageId(), taskCallback);
        HttpApi.fetchMangaMessages(MangaMessageStore.loginStatus(), taskCallback);
    }

    /**
     * Reads the notices not hidden and the stored account messages, newest first.
     */
    private void loadMessages() {
        ArrayList<Object> items = new ArrayList<>();
        Cursor cursor = getContentResolver().query(SystemMessageProvider.CONTENT_URI,
                new String[]{"id", "title", "content", "url", "create_time", "is_new"},
                "is_new<>?", new String[]{"-1"}, "create_time DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                NoticeResult.NoticeItem notice = new NoticeResult.NoticeItem();
                notice.noticeId = cursor.getInt(0);
                notice.title = cursor.getString(1);
                notice.content = cursor.getString(2);
                notice.url = cursor.getString(3);
                notice.createTime = cursor.getLong(4);
                notice.isNew = cursor.getInt(5);
                items.add(notice);
            }
            cursor.close();
        }
        MangaMessageResult.MangaMessageItemResult[] mangaMessages = MangaMessageStore.getMessages();
        if (mangaMessages != null) {
            Collections.addAll(items, (Object[]) mangaMessages);
        }
        Collections.sort(items, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Long.compare(createTime(b), createTime(a));
            }
        });
        messages = items;
        if (items.isEmpty()) {
            adapter.setEmptyMessages(items);
        } else {
            adapter.setMessages(items);
        }
    }

    private static long createTime(Object item) {
        if (item instanceof NoticeResult.NoticeItem) {
            return ((NoticeResult.NoticeItem) item).createTime;
        }
        return ((MangaMessageResult.MangaMessageItemResult) item).create_time;
    }

    @Override
    protected View createDialogViewByTag(String tag) {
        if ("system_message_content_dialog_tag".equals(tag) && shownMessage != null) {
            ConfirmMessageView contentView = new ConfirmMessageView(this);
            if (shownMessage instanceof NoticeResult.NoticeItem) {
                contentView.setTitle(((NoticeResult.NoticeItem) shownMessage).title);
                contentView.setMessage(((NoticeResult.NoticeItem) shownMessage).content);
            } else {
                contentView.setTitle(((MangaMessageResult.MangaMessageItemResult) shownMessage).title);
                contentView.setMessage(((MangaMessageResult.MangaMessageItemResult) shownMessage).content);
            }
            contentView.setConfirmText(R.string.dialog_ok);
            contentView.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("system_message_content_dialog_tag");
                }
            });
            contentView.setCancelViewVisible(false);
            return contentView;
        }
        return super.createDialogViewByTag(tag);
    }

    @Override
    protected void onWebResponse(ResponseData data) {
        if (ErrorCodes.NOTICE == data.code) {
            if (data.data != null) {
                NoticeResult.NoticeItem[] notices = ((NoticeResult) data.data).notices;
                if (notices != null && notices.length > 0) {
                    SystemMessageProvider.saveNotices(notices);
                    loadMessages();
                }
            }
        } else if (ErrorCodes.MANGA_MESSAGE == data.code) {
            if (data.data != null) {
                MangaMessageResult result = (MangaMessageResult) data.data;
                if (result.messages != null && result.messages.length > 0) {
                    MangaMessageStore.saveMessages(this, result.description, result.messages);
                } else {
                    MangaMessageStore.clearMessages();
                }
                loadMessages();
            }
        } else {
            super.onWebResponse(data);
        }
    }
}
