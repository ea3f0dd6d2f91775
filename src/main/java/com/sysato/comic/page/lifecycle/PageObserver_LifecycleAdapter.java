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
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean hasLogger, MethodCallsLogger logger) {
        boolean hasLogger2 = logger != null;
        if (hasLogger) {
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            if (!hasLogger2 || logger.approveCall("onStartRecord", 1)) {
                observer.onStartRecord();
            }
        }
    }
}
