/*
 * Process-wide static state for the crash collector: info holder, log writer, init and enable
 * flags, app context, user strategy, tag and root path.
 */
package com.mm.rifle;

import android.content.Context;

public class GlobalState {
    public static CrashInfoHolder collector = new CrashInfoHolder();
    public static LogWriter stateStore = new LogWriter();

    public static volatile boolean initialized = false;
    public static boolean enabled = false;
    public static Context appContext;
    public static UserStrategy userStrategy;
    public static String appTag;
    public static String rootPath;
}
