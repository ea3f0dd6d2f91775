package com.sysato.comic.page.lifecycle;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.sysato.comic.page.PageTracker;
import com.sysato.comic.page.data.PageTackDatabase;
import com.sysato.comic.page.data.entity.PageSession;
import com.sysato.comic.page.tag.PageTags;

/**
 * 进程统计:
 * 主要是标记用户浏览一个session
 */
public class ProcessLifecycleObserver implements LifecycleObserver {

    private final static String TAG = PageTags.forClass(ProcessLifecycleObserver.class);

    private Context context;
    private String pageKey;

    public ProcessLifecycleObserver(Context context, String pageKey) {
        this.context = context;
        this.pageKey = pageKey;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {
        Log.e(TAG, "onEnterBackground: ");
        // Going to the background records pageKey with the same trackPage call that PageObserver
        // makes on resume.
        PageTracker.getInstance(context).trackPage(pageKey);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        Log.e(TAG, "onEnterForeground: ");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onProcessCreate() {
        PageTags.log(TAG, "onProcessCreate: ");
        PageSession session = new PageSession();
        // The session row is inserted before the upload is requested.
        PageTackDatabase.getInstance(context).sessionDao().insert(session);
        PageTracker.getInstance(context).uploadPageTrackData();
    }

}
