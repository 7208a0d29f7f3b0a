/*
 * Static logging front end. Each call returns at once unless GlobalState.enabled is true, builds
 * the message, and sends it to crashLogger when one is set or to android.util.Log otherwise. The
 * overloads without a tag use the tag "Rifle".
 */
package com.mm.rifle;

import android.util.Log;

public class RifleLogger {

    /**
     * Package-private hook that other code in com.mm.rifle can set. While it is null, output goes
     * to android.util.Log.
     */
    static ICrashLog crashLogger;

    public static void logDebug(String messageFormat, Object... args) {
        // A call with exactly two string arguments selects the tag overload, so logDebug("a", "b")
        // logs "b" under tag "a". A format that takes a single String argument therefore needs an
        // explicit tag, as in the two-argument logInfo calls in CrashUploader.
        logDebug("Rifle", messageFormat, args);
    }

    public static void logDebug(String tag, String messageFormat, Object... args){
        if (!GlobalState.enabled) {
            return;
        }
        String message;
        // String.format runs only when arguments are given, so a message with a literal % and no
        // arguments passes through unchanged. With arguments, a mismatch between format and
        // arguments throws from String.format to the caller.
        if(args == null || args.length == 0) {
            message = messageFormat;
        }else {
            message = String.format(messageFormat, args);
        }

        if(crashLogger != null){
            crashLogger.d(tag, message);
        }else {
            Log.d(tag, message);
        }
    }

    public static void logInfo(String messageFormat, Object... args) {
        logInfo("Rifle", messageFormat, args);
    }

    public static void logInfo(String tag, String messageFormat, Object... args) {
        if (!GlobalState.enabled) {
            return;
        }

        String message;
        if(args == null || args.length == 0) {
            message = messageFormat;
        }else {
            message = String.format(messageFormat, args);
        }

        if(crashLogger != null){
            crashLogger.i(tag, message);
        }else {
            Log.i(tag, message);
        }
    }

    public static void logWarn(String messageFormat, Object... args) {
        logWarn("Rifle", messageFormat, args);
    }

    public static void logWarn(String tag, String messageFormat, Object... args) {
        if (!GlobalState.enabled) {
            return;
        }

        String message;
        if(args == null || args.length == 0) {
            message = messageFormat;
        }else {
            message = String.format(messageFormat, args);
        }

        if(crashLogger != null){
            crashLogger.w(tag, message);
        }else {
            Log.w(tag, message);
        }
    }

    public static void logError(String tag, String messageFormat, Object... args) {
        if (!GlobalState.enabled) {
            return;
        }

        String message;
        if(args == null || args.length == 0) {
            message = messageFormat;
        }else {
            message = String.format(messageFormat, args);
        }

        if(crashLogger != null){
            crashLogger.e(tag, message);
        }else {
            Log.e(tag, message);
        }
    }

    public static void logThrowable(Throwable throwable){
        logThrowable("Rifle", throwable);
    }

    /**
     * The full stack trace is logged, through printError or through Log.getStackTraceString.
     */
    public static void logThrowable(String tag,Throwable throwable){
        if (!GlobalState.enabled) {
            return;
        }

        if(crashLogger != null){
            crashLogger.printError(tag, throwable);
        }else {
            Log.e(tag, Log.getStackTraceString(throwable));
        }
    }
}
