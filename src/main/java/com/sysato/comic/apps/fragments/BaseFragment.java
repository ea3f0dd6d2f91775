/*
 * Gives each fragment its own EventBus instance, plus a Handler that passes messages to onMessage
 * through a weak reference. The fragments below register the bus in onAttach and unregister it in
 * onDetach. They pass the bus to requests, so replies reach only that fragment.
 */
package com.sysato.comic.apps.fragments;

import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

public class BaseFragment extends Fragment {
    protected EventBus eventBus;
    protected WeakHandler handler = new WeakHandler(this);

    protected void registerEventBus() {
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        eventBus.register(this);
    }

    protected void unregisterEventBus() {
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    protected void onMessage(Message msg) {
    }

    public static class WeakHandler extends Handler {
        private WeakReference<BaseFragment> fragmentRef;

        private WeakHandler(BaseFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the fragment has been collected, queued messages are dropped instead of keeping
            // it alive.
            BaseFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
            if (fragment != null) {
                fragment.onMessage(msg);
            }
        }
    }
}
