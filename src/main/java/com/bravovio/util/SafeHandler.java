/*
 * Wraps a Handler on a given Looper so the caller's Handler.Callback is held only weakly. Messages
 * sent through the wrapper reach the callback while something else still holds it strongly, and
 * are dropped once it has been collected. Also defines Node, a doubly linked list entry guarded by
 * a shared lock, whose CleanupRunnable unlinks the node and then runs a weakly held runnable.
 */
package com.bravovio.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SafeHandler {
    /**
     * A static nested class, so it holds no reference back to this wrapper.
     */
    private final CallbackHandler handler;
    /**
     * Lock handed to Node; nodes that share one list must share this lock so their link changes
     * cannot interleave.
     */
    private Lock lock = new ReentrantLock();

    public SafeHandler(@NonNull Looper looper, @NonNull Handler.Callback callback) {
        Node root = new Node(lock, null);
        // Only a weak reference to the callback is kept, so the caller must hold its own strong
        // reference or handled messages will silently do nothing.
        handler = new CallbackHandler(looper, new WeakReference<>(callback));
    }

    /**
     * This static class contains a weakly referenced callback that will be used
     * when receiving events.
     */
    private static class CallbackHandler extends Handler {

        private final WeakReference<Callback> callbackRef;

        CallbackHandler(Looper looper, WeakReference<Callback> callbackRef) {
            super(looper);
            this.callbackRef = callbackRef;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (callbackRef == null) {
                return;
            }

            // The weak reference is read once into a local so the callback cannot be collected
            // between the null check and the call.
            Callback callback = callbackRef.get();
            if (callback == null) {
                return;
            }
            callback.handleMessage(msg);
        }
    }

    /**
     * Messages come from the inner handler, so sending them later delivers them to the weak
     * callback.
     */
    public final Message obtainMessage(int what) {
        return handler.obtainMessage(what);
    }

    public final boolean sendMessage(Message msg) {
        return handler.sendMessage(msg);
    }

    public final boolean sendEmptyMessage(int what) {
        return handler.sendEmptyMessage(what);
    }

    /**
     * Removes only messages with this what still waiting in the queue; one already being handled
     * is not affected.
     */
    public final void removeMessages(int what) {
        handler.removeMessages(what);
    }

    /**
     * Holds both the runnable and its node weakly, so a queued task keeps neither alive.
     */
    static class CleanupRunnable implements Runnable {
        private final WeakReference<Runnable> runnableRef;
        private final WeakReference<Node> nodeRef;

        CleanupRunnable(WeakReference<Runnable> runnableRef, WeakReference<Node> nodeRef) {
            this.runnableRef = runnableRef;
            this.nodeRef = nodeRef;
        }

        @Override
        public void run() {
            Runnable runnable = runnableRef.get();
            Node callBackNode = nodeRef.get();

            // The node is unlinked before the runnable runs, so it leaves its list even if the
            // runnable throws or has already been collected.
            if (callBackNode != null) {
                callBackNode.unlink();
            }
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * prev and next link nodes into a list whose changes are guarded by the shared lock; the node
     * holds its task strongly while the task refers back to it only weakly.
     */
    static class Node {
        @Nullable
        Node prev;
        @Nullable
        Node next;
        @NonNull
        Lock lock;

        @NonNull
        final CleanupRunnable task;

        public Node(@NonNull Lock lock, @NonNull Runnable runnable) {
            this.lock = lock;
            this.task = new CleanupRunnable(
                    new WeakReference<>(runnable), new WeakReference<>(this));
        }

        /**
         * Example: with A, B and C linked in order, B.unlink sets A.next to C and C.prev to A,
         * then clears both of B's links; a second call changes nothing. Returns this node's task.
         */
        public CleanupRunnable unlink() {
            lock.lock();
            try {
                if (this.next != null) {
                    this.next.prev = this.prev;
                }

                if (this.prev != null) {
                    this.prev.next = this.next;
                }
                this.next = null;
                this.prev = null;
            } finally {
                lock.unlock();
            }
            return task;
        }
    }
}
