package com.sysato.comic.logics.api;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravovio.web.HostTable;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/**
 * Starts the backend replacement on a free port and points the web layer's host override at it;
 * waits for what HttpApi and PassportApi deliver to a listener or an event bus.
 */
public final class BackendTestSupport {
    private BackendTestSupport() {
    }

    public static void startBackend() {
        // as in a fresh process, no load of an earlier test is still in WebLoader's table of running loads, where a
        // new load of the same address would wait for it (before the application, as in a @BeforeClass, none ran)
        if (Looper.getMainLooper() != null) {
            try {
                java.lang.reflect.Field tasks = com.bravovio.web.WebLoader.class.getDeclaredField("tasks");
                tasks.setAccessible(true);
                ((java.util.Map<?, ?>) tasks.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        BackendServer.start(0);
        HostTable.setOverride(BackendServer.baseUrl());
    }

    /**
     * First waits (20 s at most) until no TaskRunner task runs or waits. One that outlives its test, such as the
     * cloud history sync a player starts as it closes, runs on after the test's application ended (its instance
     * is then null); an exception inside a VideoDataProvider transaction leaves the transaction open, and every
     * later query of that store, in the next tests, waits for it forever. The main looper is not run meanwhile:
     * what the tasks post to it is dropped with the test, as before (a GIF advert shown there would load its native
     * library into one Robolectric sandbox's class loader, after which the other sandbox cannot load it).
     */
    public static void stopBackend() {
        java.util.Map<?, ?> queues = org.robolectric.util.ReflectionHelpers.getStaticField(
                app.context.task.TaskRunner.class, "queues");
        long end = System.currentTimeMillis() + 20000;
        for (int idleChecks = 0; idleChecks < 2 && System.currentTimeMillis() < end; ) {
            boolean idle = true;
            synchronized (queues) {
                for (Object queue : queues.values()) {
                    java.util.concurrent.ThreadPoolExecutor executor = (java.util.concurrent.ThreadPoolExecutor) queue;
                    idle &= executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
                }
            }
            idleChecks = idle ? idleChecks + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        HostTable.setOverride(null);
        BackendServer.stop();
    }

    /** A listener that keeps the last answer; await() runs the main looper until it came. */
    public static final class Answer implements ResultListener {
        private volatile ResponseData response;

        @Override
        public void onResult(ResponseData response) {
            this.response = response;
        }

        public ResponseData await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (response == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertNotNull("no answer from the backend replacement", response);
            return response;
        }
    }

    /**
     * Takes every event WebLoader posts to its bus, on the main thread as the app's subscribers
     * do; next() runs the main looper until one came.
     */
    public static final class Events {
        public final EventBus bus = new EventBus();
        private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

        public Events() {
            bus.register(this);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(Object event) {
            events.add(event);
        }

        @SuppressWarnings("unchecked")
        public <T> T next(Class<T> type) throws InterruptedException {
            Object event = null;
            long end = System.currentTimeMillis() + 10000;
            while (event == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                event = events.poll(20, TimeUnit.MILLISECONDS);
            }
            assertNotNull("nothing posted to the bus", event);
            if (!type.isInstance(event)) {
                throw new AssertionError("expected " + type.getSimpleName() + " but the bus got " + event);
            }
            return (T) event;
        }
    }
}
