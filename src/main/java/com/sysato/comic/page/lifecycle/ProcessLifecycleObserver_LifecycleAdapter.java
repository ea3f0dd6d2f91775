/*
 * Routes lifecycle events to ProcessLifecycleObserver by direct calls: ON_CREATE goes to
 * onProcessCreate, ON_START to onEnterForeground and ON_STOP to onEnterBackground, and other
 * events are ignored.
 */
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
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // onAny dispatches return at once since no method listens for every event.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            // Each branch calls its method only when there is no logger or the logger approves
            // that method name, so a logger can suppress a repeated call.
            if (!hasLogger || logger.approveCall("onProcessCreate", 1)) {
                observer.onProcessCreate();
            }
        } else if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onEnterForeground", 1)) {
                observer.onEnterForeground();
            }
        } else if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onEnterBackground", 1)) {
                observer.onEnterBackground();
            }
        }
    }
}
