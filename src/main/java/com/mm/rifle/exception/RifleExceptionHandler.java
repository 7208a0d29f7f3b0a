/*
 * Adapts one RifleException report to the CrashRecord interface so code that handles crash records
 * can log, describe and dump it. The reporting thread gives the thread name and id, and the
 * exception's call stack gives getStack. A separate dump thread, together with the Throwable,
 * gives the Java stack written into the crash directory, and onBasicInfoCollect attaches the
 * exception itself to the collected CrashInfo. getType always reports 3 and shortUpload always
 * returns true.
 */
package com.mm.rifle.exception;

import com.mm.rifle.CrashCallback;
import com.mm.rifle.CrashDumper;
import com.mm.rifle.CrashException;
import com.mm.rifle.CrashInfo;
import com.mm.rifle.CrashRecord;
import com.mm.rifle.RifleLogger;

import java.io.File;
import java.util.Arrays;

public class RifleExceptionHandler implements CrashRecord {
    private final Thread mThread;
    private final RifleException mException;
    private final Thread mDumpThread;
    private final Throwable mThrowable;

    public RifleExceptionHandler(Thread thread, Thread dumpThread, RifleException exception, Throwable throwable) {
        this.mThread = thread;
        this.mException = exception;
        this.mThrowable = throwable;
        this.mDumpThread = dumpThread;
    }

    @Override
    public void handleError(String logInfo) {
        RifleLogger.logWarn(logInfo);
    }

    @Override
    public CrashCallback getCrashCallback() {
        // No callback is supplied for records made by this handler.
        return null;
    }

    @Override
    public String getStack() {
        // A null exception yields the text "null"; otherwise Arrays.toString renders the call
        // stack, e.g. {"a", "b"} becomes "[a, b]", and a null call stack also gives "null".
        return mException == null ? "null" : Arrays.toString(mException.getCallStack());
    }

    @Override
    public String getThreadName() {
        // mThread must be non-null here and in getThreadId, or these calls throw
        // NullPointerException.
        return mThread.getName();
    }

    @Override
    public String getThreadId() {
        return mThread.getId() + "";
    }

    /**
     * 把dump线程的堆栈写入文件
     */
    @Override
    public void dumpStack(File crashDir) throws CrashException {
        CrashDumper.dumpJavaStack(crashDir, mDumpThread, mThrowable, "com.mm.rifle.Rifle.reportException");
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public boolean shortUpload() {
        return true;
    }

    @Override
    public void onBasicInfoCollect(CrashInfo info) {
        info.setExceptionInfo(mException);
    }
}
