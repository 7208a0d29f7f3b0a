/*
 * Implements ICrashLog for tests by appending each call as one "level/tag: message" string to a
 * list the test supplies, so assertions can inspect what the library logged.
 */
package com.mm.rifle;

import java.util.List;

/**
 * An app's logger that keeps each line it gets as "level/tag: message".
 */
class RecordingLog implements ICrashLog {
    private final List<String> lines;

    RecordingLog(List<String> lines) {
        this.lines = lines;
    }

    private void add(String level, String tag, String msg) {
        // Locking on the list serialises adds made from the library's threads, since the lists the
        // tests pass in are plain ArrayLists.
        synchronized (lines) {
            lines.add(level + "/" + tag + ": " + msg);
        }
    }

    @Override
    public void d(String tag, String msg) {
        add("D", tag, msg);
    }

    @Override
    public void i(String tag, String msg) {
        add("I", tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        add("W", tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        add("E", tag, msg);
    }

    @Override
    public void printError(String tag, Throwable throwable) {
        // Only the throwable's toString is kept, so its stack trace never reaches the list.
        add("E", tag, throwable.toString());
    }
}
