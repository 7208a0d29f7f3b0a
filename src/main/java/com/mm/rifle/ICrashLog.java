package com.mm.rifle;

/**
 * The app's logger; once set with Rifle.setLogger, the library's own log lines go here.
 */
public interface ICrashLog {
    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void printError(String tag, Throwable throwable);
}
