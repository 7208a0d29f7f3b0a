/*
 * Leveled logging. Each call formats its message, echoes it through RifleLogger when console
 * printing is on, and appends it to GlobalState.stateStore when its level is above the upload
 * threshold. Rifle.init turns console printing on or off from its enabled flag.
 */
package com.mm.rifle;

import android.util.Log;

public class RifleLog
{
    private static boolean sPrintConsole;
    /**
     * The test is strict: a message is stored only when sUploadLevel is lower than its level. With
     * the default V (1), every D, I, W and E message is stored; set to W (4), only E (5) messages
     * are, since 4 < 4 fails.
     */
    private static LogLevel sUploadLevel = LogLevel.V;

    public static void d(String tag, String msg, Object... opt) {
        if (isNull(tag, msg)) {
            return;
        }
        // Formatting happens only when arguments are given, so a lone message containing "%"
        // passes unchanged. With arguments, a bad pattern makes String.format throw.
        if ((opt != null) && (opt.length != 0)) {
            msg = String.format(msg, opt);
        }
        if (sPrintConsole) {
            RifleLogger.logDebug(tag, msg);
        }
        if (sUploadLevel.getLevel() < LogLevel.D.getLevel())
            GlobalState.stateStore.addLog(LogLevel.D.name(), msg);
    }

    public static void i(String tag, String msg, Object... opt)
    {
        if (isNull(tag, msg)) {
            return;
        }
        if ((opt != null) && (opt.length != 0)) {
            msg = String.format(msg, opt);
        }
        if (sPrintConsole) {
            RifleLogger.logInfo(tag, msg);
        }
        if (sUploadLevel.getLevel() < LogLevel.I.getLevel())
            GlobalState.stateStore.addLog(LogLevel.I.name(), msg);
    }

    public static void w(String tag, String msg, Object... opt)
    {
        if (isNull(tag, msg)) {
            return;
        }
        if ((opt != null) && (opt.length != 0)) {
            msg = String.format(msg, opt);
        }
        if (sPrintConsole) {
            RifleLogger.logWarn(tag, msg);
        }
        if (sUploadLevel.getLevel() < LogLevel.W.getLevel())
            GlobalState.stateStore.addLog(LogLevel.W.name(), msg);
    }

    public static void e(String tag, String msg, Object... opt)
    {
        if (isNull(tag, msg)) {
            return;
        }
        if ((opt != null) && (opt.length != 0)) {
            msg = String.format(msg, opt);
        }
        if (sPrintConsole) {
            RifleLogger.logError(tag, msg);
        }
        if (sUploadLevel.getLevel() < LogLevel.E.getLevel())
            GlobalState.stateStore.addLog(LogLevel.E.name(), msg);
    }

    /**
     * The throwable's stack trace is appended after a newline in both the console output and the
     * stored text.
     */
    public static void e(String tag, String msg, Throwable tr, Object... opt)
    {
        if (isNull(tag, msg)) {
            return;
        }
        if ((opt != null) && (opt.length != 0)) {
            msg = String.format(msg, opt);
        }
        if (sPrintConsole) {
            RifleLogger.logError(tag, msg + "\n" + Log.getStackTraceString(tr));
        }
        if (sUploadLevel.getLevel() < LogLevel.E.getLevel())
            GlobalState.stateStore.addLog(LogLevel.E.name(), msg + "\n" + Log.getStackTraceString(tr));
    }

    /**
     * A null or empty tag or message makes every logging method drop the call, with no output or
     * storage.
     */
    private static boolean isNull(Object... objs)
    {
        if (objs == null) {
            return true;
        }
        for (Object o : objs) {
            if ((o == null) || ("".equals(o))) {
                return true;
            }
        }
        return false;
    }

    public static void setPrintConsole(boolean printConsole)
    {
        sPrintConsole = printConsole;
    }

    public static void setUploadLevel(LogLevel uploadLevel)
    {
        sUploadLevel = uploadLevel;
    }

    public enum LogLevel
    {
        V(1), 
        D(2), 
        I(3), 
        W(4), 
        E(5);

        private final int level;

        private LogLevel(int level) { this.level = level; }

        public int getLevel() {
            return this.level;
        }
    }
}
