/*
 * Installs a default uncaught-exception handler that dumps a Java crash and then passes the crash
 * to the handler that was installed before it. install starts a helper thread that takes a shared
 * lock and waits on it. On a crash, the handler either stores the thread and throwable in static
 * fields and wakes the helper, or, when dumpReady says no helper is waiting, dumps on the crashing
 * thread itself. The dump gives CrashDumpState a CrashRecord. Its dumpStack callback writes
 * jvm.dmp, a JSON array that holds the crashing thread's stack and cause chain first, then every
 * other thread with a non-empty stack.
 */
package com.mm.rifle;

import android.util.Log;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * java stack dump handler
 *
 */
public class CrashDumper {

    /**
     * Default handler at the time install ran. After the dump step it still gets every crash this
     * handler receives, so normal crash handling keeps working.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;

    public static void install() {

        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Monitor shared by the helper thread and the handler; both read and write dumpReady,
        // crashThread and crashError only while holding it.
        final Object synObject = "RifleJavaDump";

        // waits on the lock until the crash handler hands over a crash to dump
        Thread dumpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (synObject) {
                    try {
                        // Cleared while holding the lock and just before wait(), which releases
                        // it. The handler can only take the lock, and so only see false, once this
                        // thread is actually waiting.
                        dumpReady = false;
                        synObject.wait();
                        RifleLogger.logInfo("dump thread run");
                        // When woken with no stored crash, nothing is dumped, but the thread still
                        // marks itself done and exits; from then on all crashes dump inline.
                        if (crashThread != null && crashError != null) {
                            try {
                                dumpOnCrash(crashThread, crashError);
                            } catch (Throwable e) {
                                // Logged as the crash handler logs it, so the notify below still
                                // runs.
                                RifleLogger.logThrowable(e);
                            }
                        }
                        // This thread serves one crash, so later crashes dump on their own thread.
                        dumpReady = true;
                        // Wakes the handler blocked in wait(5000) so it can go on to the previous
                        // handler without sitting out the whole timeout.
                        synObject.notifyAll();
                        RifleLogger.logInfo("dump thread finish");
                    } catch (InterruptedException e) {
                        // No dump happens after an interrupt, and the thread exits.
                        RifleLogger.logThrowable(e);
                        dumpReady = true;
                    }
                }
            }
        });

        dumpThread.start();

        // Replaces the global default handler. The helper thread is already started here but may
        // not be waiting yet, and dumpReady covers that gap.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    synchronized (synObject) {
                        // dumpReady is true before the dump thread has started waiting, after it
                        // was interrupted, or after its dump; then the dump runs on the crashing
                        // thread.
                        if (dumpReady) {
                            // Inline dump. The outer catch below catches and logs a failure
                            // rethrown by dumpOnCrash, so the previous handler still runs.
                            dumpOnCrash(t, e);
                        } else {
                            // Stored for the helper thread, which reads these once this thread's
                            // wait releases the lock.
                            crashThread = t;
                            crashError = e;
                            synObject.notifyAll();
                            try {
                                // wait releases the lock so the helper can dump. After at most
                                // 5000 ms this thread goes on to the previous handler, whether or
                                // not the dump has finished.
                                synObject.wait(5000);
                            } catch (InterruptedException ie) {
                                RifleLogger.logThrowable(ie);
                            }
                            RifleLogger.logInfo("finish handle exception");
                        }
                    }
                } catch (Throwable ie) {
                    RifleLogger.logThrowable(ie);
                }

                // Null when no default handler was set before install.
                if (null != defaultHandler) {
                    defaultHandler.uncaughtException(t, e);
                }
            }

        });
    }

    /**
     * Starts true so a crash before the dump thread reaches wait(), or after it has dumped, is
     * dumped on the crashing thread.
     */
    private static volatile boolean dumpReady = true;

    /**
     * Crash handed from the handler to the helper thread; written and read only under synObject.
     */
    private static Thread crashThread;
    private static Throwable crashError;

    /**
     * Both callers catch and log a failure this rethrows, so neither the helper thread nor the
     * path to the previous handler is cut short.
     */
    private static void dumpOnCrash(Thread t, Throwable e) {
        try {
            dumpCrashInfo(t, e);
        } catch (Throwable e2) {
            RifleLogger.logInfo("catch recycle crash");
            RifleLogger.logThrowable(e2);
            // A failure during the dump is rethrown unless StrategyProvider says it should be handled,
            // in which case it is only logged.
            if (!StrategyProvider.shouldHandle(e2)) {
                throw e2;
            }
        }
    }

    /**
     * Times reportJavaCrash with currentTimeMillis and logs the elapsed milliseconds. The crash
     * message is logged first and may be null.
     */
    private static void dumpCrashInfo(Thread t, Throwable e) {
        RifleLogger.logInfo("Rifle", "crash happened, fuck !!!", e.getMessage());
        long st = System.currentTimeMillis();
        reportJavaCrash(t, e);
        long delta = System.currentTimeMillis() - st;
        RifleLogger.logInfo("dump java crash info cost time: %s", delta);
    }

    /**
     * Gives CrashDumpState one CrashRecord that reads the captured thread and throwable only when
     * its getters are called. dumpStack writes jvm.dmp into whichever directory CrashDumpState
     * passes in.
     */
    static void reportJavaCrash(final Thread thread, final Throwable e){
        CrashDumpState report = CrashDumpState.getInstance();
        report.handle(new CrashRecord() {
            @Override
            public void onBasicInfoCollect(CrashInfo info) {

            }

            @Override
            public void handleError(String errorMsg) {
                RifleLogger.logWarn(errorMsg);
            }

            @Override
            public CrashCallback getCrashCallback() {
                // No callback when no user strategy has been set.
                return GlobalState.userStrategy == null
                        ? null
                        : GlobalState.userStrategy.getCrashCallback();
            }

            @Override
            public String getStack() {
                // Full stack text as the platform formats it, causes included.
                return Log.getStackTraceString(e);
            }

            @Override
            public String getThreadName() {
                return thread.getName();
            }

            @Override
            public String getThreadId() {
                return thread.getId() + "";
            }

            @Override
            public void dumpStack(File crashDir) throws CrashException {
                // No filter prefix, so every frame of the crash is kept.
                CrashDumper.dumpJavaStack(crashDir, thread, e, null);
            }

            @Override
            public int getType() {
                return CrashType.JAVA.getValue();
            }

            @Override
            public boolean shortUpload() {
                return true;
            }
        });
    }

    public static void triggerTestCrash() {
        // Always throws, so the exception reaches the installed handler unless the caller catches
        // it.
        throw new RuntimeException("this crash is only for test");
    }

    /**
     * dump java stack of the crash thread, all other running threads and the exception stack trace
     * 
     * @param jvmDir directory receiving jvm.dmp
     * @param thread crash thread
     * @param throwable crash exception
     * @param filterPrefix stack lines starting with this prefix are skipped, may be null
     * @throws CrashException
     */
    public static void dumpJavaStack(File jvmDir, Thread thread, Throwable throwable, String filterPrefix)
            throws CrashException {

        RifleLogger.logInfo("start dump java stack");
        // The whole dump is one JSON array string in this file, and the crashing thread is its
        // first element.
        File jvmFile = new File(jvmDir, "jvm.dmp");

        try {
            JSONArray rootData = new JSONArray();
            StackTraceElement[] stackTraceElements = null;
            // cause walks the throwable chain. throwableNeedRecord ends as the last cause in it
            // that had frames, and that cause supplies crashName and crashMessage.
            Throwable cause = throwable;
            Throwable throwableNeedRecord = null;

            {
                // dump this crash thread
                JSONObject threadObject = new JSONObject();
                threadObject.put("threadName", thread.getName());
                threadObject.put("threadId", thread.getId());

                threadObject.put("isCrashThread", 1);
                JSONArray stackArray = new JSONArray();
                // lineId numbers every entry from 1 across the whole chain, headers included, and
                // also enforces the 300-entry cap.
                int lineId = 1;
                do {
                    stackTraceElements = cause.getStackTrace();

                    if (stackTraceElements != null && stackTraceElements.length > 0) {
                        if (lineId != 1) {
                            {
                                JSONObject object = new JSONObject();
                                object.put("lineId", lineId);
                                object.put("line", "Caused by:");
                                stackArray.put(object);
                                lineId++;
                            }

                            {
                                JSONObject object = new JSONObject();
                                object.put("lineId", lineId);
                                // String concatenation turns a null message into the text null
                                // after the colon.
                                object.put("line", cause.getClass().getName() + ":" + cause.getMessage());

                                stackArray.put(object);
                                lineId++;
                            }

                        }

                        for (StackTraceElement stackTraceElement : stackTraceElements) {
                            String stackTraceLine = stackTraceElement.toString();
                            // Filtered frames take no lineId, so the numbering has no gaps.
                            if (filterPrefix == null || !stackTraceLine.startsWith(filterPrefix)) {
                                JSONObject object = new JSONObject();
                                object.put("lineId", lineId++);
                                object.put("line", stackTraceLine);

                                stackArray.put(object);

                                // lineId has already been incremented, so this stops after the
                                // frame numbered 299. The check below then adds the cut marker as
                                // entry 300 and leaves the cause loop.
                                if (lineId >= 300) {
                                    break;
                                }
                            }
                        }

                        throwableNeedRecord = cause;

                        if (lineId >= 300) {
                            JSONObject object = new JSONObject();
                            object.put("lineId", lineId);
                            object.put("line", "too long be cutted!");

                            stackArray.put(object);
                            break;
                        }
                    }
                } while ((cause = cause.getCause()) != null);

                threadObject.put("stackList", stackArray);

                // stackTraceElements still holds the frames of the last cause visited, so
                // crashLine comes from the deepest cause reached: the root cause, or the one where
                // the cap stopped the loop. With a filter, crashLine is the first frame that does
                // not start with the prefix, and none is written if every frame matches.
                if (throwableNeedRecord != null && stackTraceElements != null && stackTraceElements.length > 0) {
                    if (filterPrefix != null) {
                        for (StackTraceElement stackTraceElement : stackTraceElements) {
                            String stackTraceLine = stackTraceElement.toString();
                            if (!stackTraceLine.startsWith(filterPrefix)) {
                                threadObject.put("crashLine", stackTraceLine);
                                break;
                            }
                        }
                    } else {
                        threadObject.put("crashLine", stackTraceElements[0].toString());
                    }

                    threadObject.put("crashName", throwableNeedRecord.getClass().getName());
                    // org.json's put removes the name when the value is null, so a null message
                    // leaves crashMessage out.
                    threadObject.put("crashMessage", throwableNeedRecord.getMessage());

                }

                rootData.put(threadObject);
            }

            {
                // get other thread's stack info
                Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
                // Snapshot from the runtime. It can include the crashing thread, skipped by id
                // below, and threads with empty stacks, skipped as well.
                Set<Thread> threads = map.keySet();
                for (Iterator<Thread> it = threads.iterator(); it.hasNext();) {
                    Thread mapThread = it.next();
                    if (mapThread.getId() == thread.getId()) {
                        continue;
                    }
                    stackTraceElements = map.get(mapThread);

                    if (stackTraceElements == null || stackTraceElements.length == 0) {
                        // filter empty stack
                        continue;
                    }

                    JSONObject threadObject = new JSONObject();
                    threadObject.put("threadName", mapThread.getName());
                    threadObject.put("threadId", mapThread.getId());
                    // Other threads get no filter, header or cause chain, only their own frames.
                    // They are capped like the crash thread at 299 frames plus the marker line.
                    threadObject.put("isCrashThread", 0);

                    JSONArray stackArray = new JSONArray();
                    JSONObject object = null;

                    int lineId = 1;
                    for (StackTraceElement stackTraceElement : stackTraceElements) {
                        object = new JSONObject();
                        object.put("lineId", lineId);
                        object.put("line", stackTraceElement.toString());
                        stackArray.put(object);

                        lineId++;

                        if (lineId >= 300) {
                            object = new JSONObject();
                            object.put("lineId", lineId);
                            object.put("line", "too long be cutted!");
                            stackArray.put(object);
                            break;
                        }
                    }
                    threadObject.put("stackList", stackArray);

                    rootData.put(threadObject);
                }
            }

            RifleLogger.logInfo("start write java stack");
            RifleUtils.writeStringToFile(jvmFile, rootData.toString());
            RifleLogger.logInfo("write java stack finish");
        } catch (Exception e) {
            // Any JSON or I/O exception reaches the caller as a CrashException; Errors are not
            // caught here.
            throw new CrashException(e);
        }

    }
}
