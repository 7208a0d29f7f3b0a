/*
 * Checked exception for crash-handling failures, built with no details, a message plus cause, or a
 * cause alone.
 */
package com.mm.rifle;

public class CrashException extends Exception {

    public CrashException() {
        super();
    }

    public CrashException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }

    public CrashException(Throwable exception) {
        super(exception);
    }

}
