package com.book.fiction.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (./start): runs the app under Robolectric as a phone would.
 * <pre>
 * ./start [--activity CLASS | --uri URI] [--extra NAME=VALUE] [--tap ID] [--tap-text TEXT] [--type ID[#N]=TEXT] [--back] [--touch X,Y]
 *         [--network off|on] [--broadcast ACTION] [--push NAME=VALUE,...] [--notification TEXT] [--wait MS] [--shot FILE.png]
 * </pre>
 * It starts the backend replacement first. The steps run in the order given; after the start and after each step the top activity's class and the texts its
 * screen shows are printed. See {@link StartRun}.
 */
public class Start {
    /** The arguments reach StartRun as a system property: Robolectric loads its own copy of this class. */
    static final String ARGS = "fiction.start.args";

    public static void main(String[] argv) {
        System.setProperty(ARGS, String.join("\u0001", argv));
        // the backend replacement (stubs/backend) on a free port of this machine; the web layer's one setting
        // (com.bravovio.web.HostTable, read when it loads) sends every request of the app to it
        backend.BackendServer.start(0);
        System.setProperty("bravovio.web.base", backend.BackendServer.baseUrl());
        Result result = JUnitCore.runClasses(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("== failed: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        backend.BackendServer.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
