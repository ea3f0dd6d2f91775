/*
 * Reads and updates system-message rows through the SystemMessageProvider content URI. Rows are
 * matched by a selection string built as "id=<number>", so message 42 gives "id=42" with no
 * selection arguments. The is_new column carries the state: 0 after reading and -1 after hiding.
 */
package com.sysato.comic.logics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sysato.comic.db.SystemMessageProvider;
import com.sysato.comic.models.NoticeResult;

public class SystemMessageStore {

    private static boolean hasMessage(Context context, int messageId) {
        ContentResolver contentResolver = context.getContentResolver();
        // The initial capacity of 2 only sizes the buffer, which grows as needed.
        StringBuffer buffer = new StringBuffer(2);
        buffer.append("id").append("=").append(String.valueOf(messageId));
        String selection = buffer.toString();
        Cursor cursor = contentResolver.query(SystemMessageProvider.CONTENT_URI,
                new String[]{"id"},
                selection,
                null, null);
        // A null cursor counts as no match. A non-null cursor is closed before the result is
        // returned.
        if (cursor != null) {
            boolean exists = cursor.getCount() > 0;
            cursor.close();
            return exists;
        }

        return false;
    }

    public static void markMessageRead(Context context, NoticeResult.NoticeItem noticeItem) {
        // Only items still flagged new (isNew == 1) are updated. A null item or an already-read
        // one causes no database write.
        if (noticeItem != null && 1 == noticeItem.isNew) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("id").append("=").append(noticeItem.noticeId);
            String selection = buffer.toString();

            ContentResolver contentResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues(1);
            contentValues.put("is_new", 0);
            contentResolver.update(SystemMessageProvider.CONTENT_URI,
                    contentValues, selection, null);
        }
    }

    public static void markMessageHidden(Context context, int messageId) {
        // The existence check means hiding an unknown id does nothing. Otherwise the row's is_new
        // is set to -1, whatever it was before.
        if (hasMessage(context, messageId)) {
            ContentResolver contentResolver = context.getContentResolver();
            StringBuffer buffer = new StringBuffer();
            buffer.append("id").append("=").append(messageId);
            String selection = buffer.toString();

            ContentValues contentValues = new ContentValues(1);
            contentValues.put("is_new", -1);
            contentResolver.update(SystemMessageProvider.CONTENT_URI, contentValues,
                    selection, null);
        }
    }
}
