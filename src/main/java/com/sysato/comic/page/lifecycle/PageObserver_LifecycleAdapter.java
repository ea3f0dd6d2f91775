/*
 * Dispatches lifecycle events to a PageObserver by direct calls, and only ON_RESUME reaches
 * onStartRecord.
 */
package com.sysato.comic.page.lifecycle;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class PageObserver_LifecycleAdapter implements GeneratedAdapter {
    final PageObserver observer;

    PageObserver_LifecycleAdapter(PageObserver observer) {
        this.observer = observer;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Calls flagged onAny are dropped because the observer has no handler for every event.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            // With no logger the call always goes through; otherwise approveCall must permit it.
            if (!hasLogger || logger.approveCall("onStartRecord", 1)) {
                observer.onStartRecord();
            }
        }
    }
}
