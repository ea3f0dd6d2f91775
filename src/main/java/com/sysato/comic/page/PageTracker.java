/*
 * Times how long each page is shown and uploads those times in batches. One shared instance holds
 * the open session id. trackPage closes the previous page's interval and stores it as a PageRecord
 * under that id in the local database. uploadPageTrackData runs PageUploadTask, which serializes
 * every other session's records into one JSON body, posts it, and on success passes the last
 * written session id to deleteUpTo. endSession closes the last page, inserts a new session and
 * drops the instance, so the next getInstance loads the new id.
 */
package com.sysato.comic.page;

import android.content.Context;
import android.text.TextUtils;

import com.sysato.comic.page.data.PageTackDatabase;
import com.sysato.comic.page.data.entity.PageRecord;
import com.sysato.comic.page.data.entity.PageSession;
import com.sysato.comic.page.tag.PageTags;
import com.bravovio.ad.DeviceInfo;
import com.bravovio.util.BodyEncoder;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebLoader;

import app.context.SdkConfig;
import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;
import app.selection.AppUtils;

import java.util.List;

public class PageTracker {
    private static final String TAG = PageTags.forClass(PageTracker.class);
    private static final String UPLOAD_URL = "https://comic-api.example/api/track/page";

    private static PageTracker sInstance;

    /**
     * Set only from the first getInstance call; contexts passed to later calls are ignored until
     * the instance is dropped.
     */
    private Context context;
    /**
     * Start time of the page now shown; 0 means timing has not started.
     */
    private long lastTrackTime;

    private String lastPage;
    private String currentPage;

    private int sessionId;
    /**
     * Set by appendPagesJson to the last session written into the body, then read by
     * PageUploadTask after the post.
     */
    private int maxSessionId;

    private PageTracker() {
    }

    /**
     * Writes one JSON array per earlier session that has records, separated by commas, e.g.
     * [{"page_key":"A","start_time":1,"end_time":2}],[{...}]. The open session is skipped because
     * it is still collecting records.
     */
    private void appendPagesJson(Context context, StringBuilder stringBuilder) {
        List<PageSession> sessions = PageTackDatabase.getInstance(context).sessionDao().getAll();
        for (PageSession pageSession : sessions) {
            if (pageSession.sessionId != getSessionId()) {
                List<PageRecord> pageRecords = PageTackDatabase.getInstance(context).recordDao().findBySessionId(pageSession.sessionId);
                // A session with no records writes nothing and leaves maxSessionId unchanged.
                if (pageRecords.size() > 0) {
                    maxSessionId = pageSession.sessionId;
                    stringBuilder.append("[");
                    for (PageRecord pageRecord : pageRecords) {
                        stringBuilder.append("{");
                        stringBuilder.append("\"page_key\":\"");
                        stringBuilder.append(pageRecord.pageKey);
                        stringBuilder.append("\",");
                        stringBuilder.append("\"start_time\":");
                        stringBuilder.append(pageRecord.startTime);
                        stringBuilder.append(",");
                        stringBuilder.append("\"end_time\":");
                        stringBuilder.append(pageRecord.endTime);
                        stringBuilder.append("}");
                        stringBuilder.append(",");
                    }
                    // The loop ran at least once, so this removes the comma after the last object.
                    stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(","));
                    stringBuilder.append("]");
                    stringBuilder.append(",");
                }
            }
        }
        // drop the trailing comma only when at least one session was appended
        int lastIndex = stringBuilder.length() - 1;
        // When nothing was appended, the last character is the '[' written by buildUploadData, so
        // nothing is removed.
        if (lastIndex >= 0 && stringBuilder.charAt(lastIndex) == ',') {
            stringBuilder.deleteCharAt(lastIndex);
        }
    }

    /**
     * Builds {timestamp, optional access_token, device, data}. The timestamp is in seconds, so
     * 1234567 ms gives 1234.
     */
    private String buildUploadData(Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        stringBuilder.append("\"timestamp\":");
        stringBuilder.append(System.currentTimeMillis() / 1000L);
        if (!TextUtils.isEmpty(SdkConfig.accessToken)) {
            stringBuilder.append(", \"access_token\":\"");
            stringBuilder.append(SdkConfig.accessToken);
            stringBuilder.append("\"");
        }
        stringBuilder.append(", \"device\":");
        stringBuilder.append(DeviceInfo.buildJson(context));
        stringBuilder.append(", \"data\":[");
        // This call also sets maxSessionId, which the upload task reads after the post.
        appendPagesJson(context, stringBuilder);
        stringBuilder.append("]");
        stringBuilder.append("}");
        PageTags.log(TAG, "buildUploadData: length = " + stringBuilder.length());
        return stringBuilder.toString();
    }

    /**
     * Synchronized so that two threads cannot each create an instance. The session id is loaded
     * once, at creation.
     */
    public static synchronized PageTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PageTracker();
            sInstance.setContext(context);
            int sessionId = sInstance.loadSessionId(context);
            sInstance.setSessionId(sessionId);
        }

        PageTags.log(TAG, "getInstance: getSessionId = " + sInstance.getSessionId());

        return sInstance;
    }

    private int loadSessionId(Context context) {
        int sessionId;
        // Reuses the latest stored session. If none is stored, it inserts one and calls getLatest
        // again to learn the new id, because the inserted object's sessionId is never read back.
        PageSession session = PageTackDatabase.getInstance(context).sessionDao().getLatest();
        if (session == null) {
            session = new PageSession();
            PageTackDatabase.getInstance(context).sessionDao().insert(session);
            sessionId = PageTackDatabase.getInstance(context).sessionDao().getLatest().sessionId;
        } else {
            sessionId = session.sessionId;
        }
        return sessionId;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getSessionId() {
        return sessionId;
    }

    /**
     * Only inserts a row. This instance keeps its sessionId, so records still go to the old
     * session until a new instance is created.
     */
    public void createSession() {
        PageSession pageSession = new PageSession();
        PageTackDatabase.getInstance(context).sessionDao().insert(pageSession);
    }

    /**
     * The "-1" call stores the interval of the page being shown. Clearing sInstance makes the next
     * getInstance load the newly inserted session.
     */
    public void endSession() {
        trackPage("-1");
        createSession();
        sInstance = null;
    }

    /**
     * Each call closes the previous page: trackPage("A") at 1000 ms only starts timing, then
     * trackPage("B") at 4000 ms stores A from 1000 to 4000 and restarts timing at 4000.
     */
    public void trackPage(String page) {
        // When AppUtils.isEnabled() returns true, nothing is tracked and the page fields stay
        // unchanged.
        if (AppUtils.isEnabled()) {
            return;
        }
        lastPage = currentPage;
        currentPage = page;

        if (lastTrackTime != 0 && lastPage != null) {
            long endTrackTime = System.currentTimeMillis();

            // insert a new record to database
            PageRecord pageRecord = new PageRecord();
            pageRecord.pageKey = lastPage;
            pageRecord.startTime = lastTrackTime;
            pageRecord.endTime = endTrackTime;
            pageRecord.sessionId = sessionId;
            PageTackDatabase.getInstance(context).recordDao().insert(pageRecord);

            // update the last track time for next use
            lastTrackTime = endTrackTime;
        } else {
            // On the first call, or when there is no previous page, only the start time is set and
            // no record is written.
            lastTrackTime = System.currentTimeMillis();
        }
    }

    public void uploadPageTrackData() {
        // The same AppUtils.isEnabled() check as trackPage: no upload runs when it returns true.
        if (AppUtils.isEnabled()) {
            return;
        }
        PageTags.log(TAG, "uploadPageTrackData: ");
        TaskRunner.execute(new PageUploadTask(context));
    }

    /**
     * An inner, non-static class, so it can call buildUploadData and read the owning tracker's
     * maxSessionId.
     */
    public class PageUploadTask extends BackgroundTask {

        public PageUploadTask(Context context) {
            super(context);
        }

        @Override
        protected void doInBackground() {
            String body = buildUploadData(mContext);
            HttpRequest req = new HttpRequest(UPLOAD_URL)
                    .setMethod("POST")
                    .setSerialProcess(true)
                    .setAutoSwitchLine(true)
                    .setBody(BodyEncoder.encode(body));
            Object result = WebLoader.fetchSync(req, UpLoadResult.class);
            // If the result is not an UpLoadResult, or is not successful, the records stay in
            // place and are sent again by a later upload.
            if (result instanceof UpLoadResult) {
                UpLoadResult uploadResult = (UpLoadResult) result;
                PageTags.log(TAG, "work: result = " + uploadResult.toString());
                if (uploadResult.isSuccess()) {
                    PageTags.log(TAG, "work: mMaxSessionId = " + maxSessionId);
                    PageTackDatabase.getInstance(mContext).recordDao().deleteUpTo(maxSessionId);
                }
            }
        }
    }
}
