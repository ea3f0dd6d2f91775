package com.sysato.comic.page.lifecycle;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ProcessLifecycleObserver_LifecycleAdapter implements GeneratedAdapter {
    final ProcessLifecycleObserver observer;

    ProcessLifecycleObserver_LifecycleAdapter(ProcessLifecycleObserver observer) {
        this.observer = observer;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean hasLogger, MethodCallsLogger logger) {
        boolean hasLogger2 = logger != null;
        if (hasLogger) {
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            if (!hasLogger2 || logger.approveCall("onProcessCreate", 1)) {
                observer.onProcessCreate();
            }
        } else if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger2 || logger.approveCall("onEnterForeground", 1)) {
                observer.onEnterForeground();
            }
        } else if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger2 || logger.approveCall("onEnterBackground", 1)) {
                observer.onEnterBackground();
            }
        }
    }
}
