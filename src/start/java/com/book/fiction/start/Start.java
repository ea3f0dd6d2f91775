package com.book.fiction.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (./start): runs the app under Robolectric as a phone would.
 * <pre>
 * ./start [--activity CLASS | --uri URI] [--extra NAME=VALUE] [--tap ID] [--type ID=TEXT] [--back] [--wait MS] [--shot FILE.png]
 * </pre>
 * The steps run in the order given; after the start and after each step the top activity's class and the texts its
 * screen shows are printed. See {@link StartRun}.
 */
public class Start {
    static String[] args = new String[0];

    public static void main(String[] argv) {
        args = argv;
        Result result = JUnitCore.runClasses(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("== failed: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
