/*
 * Stores system notices in a local SQLite table and exposes them through a ContentProvider.
 * onCreate sets up the static DatabaseHelper that every other method reads, so the static helpers
 * getLatestMessageId and saveNotices work only after the provider has been created. URIs match
 * code 1 for the whole table and code 2 for a single row with a numeric last segment. query,
 * update and delete accept either code, while insert accepts only the list form. A database that
 * cannot be opened is reported as null, -1, 0 or a silent return rather than an exception.
 */
package com.sysato.comic.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.sysato.comic.models.NoticeResult;

import app.error2.AppException;
import app.selection.UriSelectionBuilder;

public class SystemMessageProvider extends ContentProvider {

    /**
     * Base URI for the list; insert appends the new row id to it.
     */
    public static final Uri CONTENT_URI = Uri.parse(
            "content://com.book.fiction.message/system_message");

    /**
     * Code 1 is the table and code 2 a single row; any other URI matches as -1 and falls to each
     * switch's default branch.
     */
    private static UriMatcher uriMatcher = new UriMatcher(-1);
    static {
        uriMatcher.addURI("com.book.fiction.message", "system_message", 1);
        uriMatcher.addURI("com.book.fiction.message", "system_message/#", 2);
    }

    //系统消息表字段
    private static final String MESSAGE_COLUMN_ID = "id";
    private static final String MESSAGE_COLUMN_TITLE = "title";
    private static final String MESSAGE_COLUMN_CONTENT = "content";
    private static final String MESSAGE_COLUMN_URL = "url";
    private static final String MESSAGE_COLUMN_CREATE_TIME = "create_time";
    private static final String MESSAGE_COLUMN_IS_NEW = "is_new";

    /**
     * Full column set read by saveNotices; it leaves out the _id row key.
     */
    private static final String[] MESSAGE_COLUMNS = {
            MESSAGE_COLUMN_ID,
            MESSAGE_COLUMN_TITLE,
            MESSAGE_COLUMN_CONTENT,
            MESSAGE_COLUMN_URL,
            MESSAGE_COLUMN_CREATE_TIME,
            MESSAGE_COLUMN_IS_NEW,
    };

    /**
     * Only the message id is fetched when looking for the latest message.
     */
    private static final String[] ID_COLUMNS = {
            MESSAGE_COLUMN_ID
    };

    /**
     * Static so the static helpers can reach the database; it stays null until onCreate runs.
     */
    private static DatabaseHelper dbHelper;

    public SystemMessageProvider() {

    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    public static int getLatestMessageId(){
        int result = 0;
        SQLiteDatabase db;
        try {
            // A null dbHelper, before the provider is created, surfaces as NullPointerException
            // and, like a database that cannot be opened, yields 0.
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            // 数据库无法打开时直接返回
            return result;
        } catch (NullPointerException npe) {
            return result;
        }
        db.beginTransaction();
        //创建时间大的第一个为最新
        Cursor c = db.query(DatabaseHelper.TABLE_NAME, ID_COLUMNS, null, null, null, null, MESSAGE_COLUMN_CREATE_TIME + " DESC");
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            String id = c.getString(c.getColumnIndexOrThrow(MESSAGE_COLUMN_ID));
            try {
                // The id column is TEXT, so it is parsed here; a null or empty id gives 0.
                result = !TextUtils.isEmpty(id) ? Integer.parseInt(id) : 0;
            } catch (NumberFormatException nfe) {
                // On a non-numeric id the cursor is closed and the transaction is ended without
                // being marked successful, and then the exception is rethrown.
                c.close();
                db.endTransaction();
                throw nfe;
            }
            c.close();
        } else if (c != null) {
            c.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }

    // 保存接口返回的消息
    public static void saveNotices(NoticeResult.NoticeItem[] items) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            // 数据库无法打开时直接返回
            return;
        }
        db.beginTransaction();
        ContentValues v = new ContentValues();
        // Each item is inserted only if no row already has its message id, so a second call with
        // the same notices adds nothing; one ContentValues is cleared and reused for every item.
        for (NoticeResult.NoticeItem item : items){
            v.clear();
            String selection = MESSAGE_COLUMN_ID + "=" + item.noticeId;
            Cursor c = db.query(DatabaseHelper.TABLE_NAME, MESSAGE_COLUMNS, selection, null, null, null, null);
            if (c != null && c.getCount() <= 0) {
                c.moveToFirst();
                v.put(MESSAGE_COLUMN_ID, item.noticeId);
                v.put(MESSAGE_COLUMN_TITLE, item.title);
                v.put(MESSAGE_COLUMN_CONTENT, item.content);
                v.put(MESSAGE_COLUMN_URL, item.url);
                v.put(MESSAGE_COLUMN_CREATE_TIME, item.createTime);
                v.put(MESSAGE_COLUMN_IS_NEW, 1);   //默认为新消息
                db.insert(DatabaseHelper.TABLE_NAME, null, v);
                c.close();
            } else if (c != null) {
                c.close();
            }
        }
        // Marking the transaction successful before endTransaction commits every insert of this
        // batch at once.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            // 数据库无法打开时直接返回
            return null;
        }
        // Only the list URI accepts inserts; an item URI or an unknown URI throws AppException. If
        // db.insert fails it returns -1, and the same AppException is thrown.
        switch (uriMatcher.match(uri)) {
            case 1:
                long rowId = db.insert(DatabaseHelper.TABLE_NAME, null, values);
                if (rowId != -1) {
                    // The appended id is the SQLite row id returned by db.insert (the _id column),
                    // not the message id column.
                    Uri insertUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(insertUri, null);
                    return insertUri;
                }
                break;
        }
        throw new AppException("Failed to insert row into " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db;
        try {
            // Reads use the readable handle; the other methods open a writable one.
            db = dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            // 数据库无法打开时直接返回
            return null;
        }
        Cursor c;
        switch (uriMatcher.match(uri)) {
            case 1: //如果是查询列表，直接返回
                c = db.query(DatabaseHelper.TABLE_NAME, projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case 2: //如果是查询ID
                // For an item URI, the caller's selection is replaced by what UriSelectionBuilder
                // derives from the URI and that selection, and the query then runs as it does for
                // the list.
                selection = UriSelectionBuilder.buildIdSelection(uri, selection);
                c = db.query(DatabaseHelper.TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            // 数据库无法打开时直接返回
            return -1;
        }
        int count;
        switch (uriMatcher.match(uri)) {
            case 1: //列表，直接删除
                // A null selection passed to db.delete removes every row of the table.
                count = db.delete(DatabaseHelper.TABLE_NAME, selection, selectionArgs);
                break;
            case 2: //根据ID删除
                count = db.delete(DatabaseHelper.TABLE_NAME,
                        UriSelectionBuilder.buildIdSelection(uri, selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            // 数据库无法打开时直接返回
            return -1;
        }
        int count;
        switch (uriMatcher.match(uri)) {
            case 1: //列表，直接更新
                count = db.update(DatabaseHelper.TABLE_NAME, values, selection,
                        selectionArgs);
                break;
            case 2: //如果是根据ID更新
                count = db.update(DatabaseHelper.TABLE_NAME, values,
                        UriSelectionBuilder.buildIdSelection(uri, selection),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // The dir type answers code 1 (many rows) and the item type answers code 2 (one row).
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.sysato.comic.system_message";
            case 2:
                return "vnd.android.cursor.item/vnd.sysato.comic.system_message";
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
    }

    /**
     * Owns system_message.db at version 1; onUpgrade does nothing, so the schema is only ever what
     * onCreate builds.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public static final String TABLE_NAME = "system_message";
        public DatabaseHelper(Context context) {
            super(context, "system_message.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id INTEGER PRIMARY KEY aliases SQLite's rowid, the value db.insert returns; the
            // message id is a separate TEXT column with no uniqueness constraint, so saveNotices
            // checks for duplicates itself.
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
            sql.append("_id INTEGER PRIMARY KEY,");//行主键
            sql.append(MESSAGE_COLUMN_ID).append(" TEXT,");//消息id
            sql.append(MESSAGE_COLUMN_TITLE).append(" TEXT,");//消息标题
            sql.append(MESSAGE_COLUMN_CONTENT).append(" TEXT,");//消息内容
            sql.append(MESSAGE_COLUMN_URL).append(" TEXT,");//链接地址
            sql.append(MESSAGE_COLUMN_CREATE_TIME).append(" BIGINT,");//创建时间
            sql.append(MESSAGE_COLUMN_IS_NEW).append(" INTEGER");//新消息为1
            sql.append(");");
            db.execSQL(sql.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

}
