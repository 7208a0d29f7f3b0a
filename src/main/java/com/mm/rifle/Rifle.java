/*
 * Public entry point of the crash collector. init fills GlobalState once, chooses the strategy and
 * installs whichever of the native and Java collectors it enables. It then registers an
 * AppLifecycleListener and, in the package-named process, uploads pending reports before sending.
 * setUserId, putUserKeyValue and reportException only log until GlobalState.initialized is set,
 * and reported exceptions are handled on TaskExecutor.
 */
package com.mm.rifle;

import android.content.Context;
import android.text.TextUtils;

import com.mm.rifle.exception.RifleException;
import com.mm.rifle.exception.RifleExceptionHandler;
import com.mm.rifle.exception.RifleExceptionType;
import com.mm.rifle.referee.Referee;

public class Rifle
{
    public static void init(Context context, String appTag, boolean enabled)
    {
        init(context, appTag, enabled, null);
    }

    public static void init(Context context, String appTag, boolean enabled, UserStrategy userStrategy)
    {
        // The process name is looked up here, and again inside the five-argument init if it comes
        // back empty.
        init(context, appTag, enabled, userStrategy, RifleUtils.getCurrentProcessName(context));
    }

    public static void init(Context context, String appTag, boolean enabled, UserStrategy userStrategy, String processName)
    {
        // Later calls return at once, so the first call's context, tag and strategy stay in
        // effect.
        if (GlobalState.initialized) {
            return;
        }
        // Only the application context is kept in GlobalState, never the activity or service
        // passed in.
        context = context.getApplicationContext();
        GlobalState.appContext = context;
        if (TextUtils.isEmpty(processName)) {
            processName = RifleUtils.getCurrentProcessName(context);
        }

        TaskExecutor.setExceptionFilter(new TaskExecutor.ExceptionFilter() {
            @Override
            public boolean filter(Throwable e) {
                return StrategyProvider.shouldHandle(e);
            }
        });

        GlobalState.rootPath = RifleUtils.getCrashDir(context);
        GlobalState.enabled = enabled;
        GlobalState.collector.setStartTimeMillis(System.currentTimeMillis());
        RifleLog.setPrintConsole(enabled);
        // With no strategy given, StrategyProvider builds one from the context. The strategy must
        // be assigned before NativeCollector.init, because that class's static loader reads its
        // LibraryLoader on first use.
        if (userStrategy == null) {
            GlobalState.userStrategy = StrategyProvider.getStrategy(context);
        } else {
            GlobalState.userStrategy = userStrategy;
        }
        if (GlobalState.userStrategy.isEnableNativeCollector()) {
            NativeCollector.init();
        }
        if (GlobalState.userStrategy.isEnableJavaCollector()) {
            CrashDumper.install();
        }
        GlobalState.initialized = true;
        GlobalState.appTag = appTag;
        Referee.init();
        PageTracker.getInstance().addAppStateListener(new AppLifecycleListener());
        // Pending reports are uploaded only in the process named after the package, Android's
        // default process. A process such as "pkg:remote" skips uploadAll but still calls
        // CrashSender.send().
        if (context.getPackageName().equals(processName)) {
            CrashUploader.uploadAll();
        }
        CrashSender.send();
    }

    public static void setLogger(ICrashLog logger)
    {
        RifleLogger.crashLogger = logger;
    }

    public static void testNativeCrash()
    {
        NativeCollector.triggerNativeCrash();
    }

    public static void testJavaCrash()
    {
        CrashDumper.triggerTestCrash();
    }

    public static void setUserId(String userId)
    {
        if (!GlobalState.initialized) {
            RifleLogger.logInfo("set userId error, crash collector do not initialized");
            return;
        }
        // A null, empty or all-blank user id is stored as "unknown".
        if ((userId == null) || (TextUtils.isEmpty(userId.trim()))) {
            userId = "unknown";
        }
        GlobalState.collector.setUserId(userId);
    }

    public static void putUserKeyValue(String key, String value)
    {
        if (!GlobalState.initialized) {
            RifleLogger.logInfo("putUserKeyValue error, crash collector do not initialized");
            return;
        }
        GlobalState.collector.putStringAttribute(key, value);
    }

    public static void putUserKeyValue(String key, Number value)
    {
        if (!GlobalState.initialized) {
            RifleLogger.logInfo("putUserKeyValue error, crash collector do not initialized");
            return;
        }
        GlobalState.collector.putNumberAttribute(key, value);
    }

    public static void reportException(Throwable t)
    {
        reportException(t, Thread.currentThread());
    }

    /**
     * Wraps t in a default JAVA-type RifleException.
     */
    public static void reportException(Throwable t, Thread reportThread)
    {
        RifleException exception = new RifleException.Builder(RifleExceptionType.JAVA).build();
        reportException(exception, reportThread, t);
    }

    public static void reportException(RifleException exception)
    {
        reportException(exception, Thread.currentThread());
    }

    public static void reportException(RifleException exception, Thread reportThread)
    {
        // A fresh Throwable records the call site of this report, since no throwable was supplied.
        reportException(exception, reportThread, new Throwable());
    }

    public static void reportException(RifleException exception, Thread reportThread, final Throwable t)
    {
        // A null exception or an uninitialized collector drops the report with a log line.
        if ((exception == null) || (!GlobalState.initialized)) {
            RifleLogger.logInfo("reportException error, rifle is not isInitialized");
            return;
        }
        if (reportThread == null) {
            reportThread = Thread.currentThread();
        }
        final Thread handlerThread = reportThread;
        // The calling thread is captured before posting, because inside run Thread.currentThread()
        // would be the executor's thread. handlerThread falls back to the same caller when
        // reportThread is null.
        final Thread crashThread = Thread.currentThread();
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CrashDumpState.getInstance().handle(new RifleExceptionHandler(handlerThread, crashThread, exception, t));
            }
        });
    }
}
