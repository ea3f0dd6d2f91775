/*
 * Lifecycle observer bound to one activity or fragment page key. Each time its owner resumes, it
 * logs the key and passes it to the shared PageTracker instance.
 */
package com.sysato.comic.page.lifecycle;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.sysato.comic.page.PageTracker;
import com.sysato.comic.page.tag.PageTags;

/**
 * activity/Fragment生命周期统计
 */
public class PageObserver implements LifecycleObserver {

    private final static String TAG = PageTags.forClass(PageObserver.class);

    private String pageKey;
    private Context context;

    public PageObserver(Context context, String key) {
        this.pageKey = key;
        this.context = context;
    }


    /**
     * Runs on every ON_RESUME, so coming back to a page records it again.
     */
    @androidx.lifecycle.OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onStartRecord(){
        PageTags.log(TAG, "onStartRecord: mPageKey = " + pageKey);
        PageTracker.getInstance(context).trackPage(pageKey);
    }

}
