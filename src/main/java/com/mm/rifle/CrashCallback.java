package com.mm.rifle;

/**
 * Told about each crash record once it is written, with the record's type and stack text.
 */
public interface CrashCallback {
    /**
     * Runs on the thread that writes the record, before any fast upload starts.
     */
    void onCrash(CrashType crashType, String stack);
}
