package com.bravovio.ad;

import android.util.SparseArray;

/**
 * Static map from request id to listener. Each dispatch method is a no-op when no listener is
 * stored for the id. Each passes on the event its name says: click to onAdClicked, dismiss to
 * onAdClosed and show to onAdDisplayed.
 */
class AdListenerRegistry {

    private static final SparseArray<AdListener2> listeners = new SparseArray<>();

    public static void dispatchStringEvent(int requestId, String str) {
        AdListener2 listener = listeners.get(requestId);
        if (listener != null) {
            listener.onAdMessage(str);
        }
    }

    public static void dispatchAdClick(int requestId, int data) {
        AdListener2 listener = listeners.get(requestId);
        if (listener != null) {
            listener.onAdClicked(data);
        }
    }

    public static void dispatchAdDismiss(int requestId, int data, boolean rewarded) {
        AdListener2 listener = listeners.get(requestId);
        if (listener != null) {
            listener.onAdClosed(data, rewarded);
        }
    }

    public static void dispatchAdShow(int requestId, int data) {
        AdListener2 listener = listeners.get(requestId);
        if (listener != null) {
            listener.onAdDisplayed(data);
        }
    }

    public static void dispatchReceiveAd(int requestId, int data) {
        AdListener2 listener = listeners.get(requestId);
        if (listener != null) {
            listener.onAdReceived(data);
        }
    }

    public static void dispatchReceiveAdFailed(int requestId, int data, int errorCode) {
        AdListener2 listener = listeners.get(requestId);
        if (listener != null) {
            listener.onAdFailed(data, errorCode);
        }
    }

    static void addListener(int requestId, AdListener2 listener) {
        synchronized (listeners) {
            listeners.put(requestId, listener);
        }
    }

    static void removeListener(int requestId) {
        synchronized (listeners) {
            // Deleting an id that is not present does nothing.
            listeners.delete(requestId);
        }
    }

}
