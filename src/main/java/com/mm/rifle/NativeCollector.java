/*
 * Loads the native crash library once and registers a callback with it through nativeInit. Each
 * native crash reported back becomes a CrashRecord for CrashDumpState, which moves the native dump
 * into the crash directory and adds a JSON snapshot of Java thread stacks. The static loaded flag
 * gates both init and triggerNativeCrash, so no native method is called when loading failed.
 * GlobalState.rootPath and GlobalState.userStrategy must be set before this class is first used
 * and before init runs.
 */
package com.mm.rifle;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import com.mm.rifle.log.AppLogRecorder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeCollector
{
    private static boolean loaded;

    /**
     * Runs on first use of the class. A LibraryLoader from the strategy gets the first try with
     * the name "rifles", and System.loadLibrary("rifle") is the fallback when that returns false
     * or throws. Failures are only logged and leave loaded false.
     */
    static
    {
        synchronized (NativeCollector.class) {
            if (!loaded) {
                boolean libraryLoaded = false;
                if ((GlobalState.userStrategy != null) && (GlobalState.userStrategy.getLibraryLoader() != null)) {
                    try {
                        libraryLoaded = GlobalState.userStrategy.getLibraryLoader().loadLibrary("rifles");
                    } catch (Throwable e) {
                        RifleLogger.logWarn("diy library loader load lib error");
                        RifleLogger.logThrowable(e);
                    }
                }
                if (!libraryLoaded) {
                    try {
                        System.loadLibrary("rifle");
                        libraryLoaded = true;
                    } catch (Throwable e) {
                        RifleLogger.logWarn("system loader load lib error, compile native lib first");
                        RifleLogger.logThrowable(e);
                    }
                }
                loaded = libraryLoaded;
            }
        }
    }

    public static void init()
    {
        if (!loaded) {
            RifleLogger.logWarn("can not init native collector, compile native lib first");
            return;
        }
        // isConsumeCrash and isNativePrintOtherThread are read without a null check, so
        // GlobalState.userStrategy must be non-null here; Rifle.init assigns it before calling
        // this.
        nativeInit(GlobalState.rootPath, new NativeCrashCallback()
        {
            @Override
            public void onCrash(NativeCrashDescriptor descriptor)
            {
                try {
                    NativeCollector.handleNativeCrash(descriptor);
                } catch (Throwable e) {
                    if (StrategyProvider.shouldHandle(e)) {
                        return;
                    }
                    throw e;
                }
            }
        }, GlobalState.userStrategy.isConsumeCrash(), GlobalState.userStrategy.isNativePrintOtherThread());
    }

    private static void handleNativeCrash(NativeCrashDescriptor descriptor)
    {
        RifleLogger.logWarn("here is jvm, native crash receiver, info: %s", descriptor);
        long start = System.currentTimeMillis();

        // For a descriptor not marked succeeded, the dump file's length is recorded, or -1 when
        // the path is not a regular file.
        if (!descriptor.isSucceeded()) {
            File crashFile = new File(descriptor.getDumpFilePath());
            long size = crashFile.isFile() ? crashFile.length() : -1L;
            AppLogRecorder.getInstance().recordStackSize(size);
        }
        reportNativeCrash(descriptor);

        RifleLogger.logInfo("handle native crash cost time: %d", System.currentTimeMillis() - start);
    }

    static void reportNativeCrash(final NativeCrashDescriptor descriptor)
    {
        // In this record the stack is the fixed text "native crash", the type is NATIVE (2), and
        // the thread id is the descriptor's int turned into a string.
        CrashDumpState.getInstance().handle(new CrashRecord()
        {
            @Override
            public void handleError(String error) {
                RifleLogger.logWarn(error);
            }

            @Override
            public CrashCallback getCrashCallback()
            {
                return GlobalState.userStrategy == null ? null : GlobalState.userStrategy.getCrashCallback();
            }

            @Override
            public String getStack() {
                return "native crash";
            }

            @Override
            public String getThreadName() {
                return descriptor.getThreadName();
            }

            @Override
            public String getThreadId()
            {
                return descriptor.getThreadId() + "";
            }

            @Override
            public void dumpStack(File crashDir) throws CrashException
            {
                RifleLogger.logInfo("native collector, start dump native stack  --->");
                // The native dump is moved, not copied, into crashDir as stack.dmp. A failed move
                // aborts dumpStack with a CrashException before any Java stacks are gathered.
                File dump = new File(crashDir, "stack.dmp");
                try {
                    RifleUtils.moveFile(new File(descriptor.getDumpFilePath()), dump);
                } catch (IOException e) {
                    throw new CrashException("rename minidump file error", e);
                }

                RifleLogger.logInfo("native collector, start dump java stack --->");
                Map<Thread,StackTraceElement[]> stackMap = Thread.getAllStackTraces();
                boolean hasCrashThread = false;
                JSONArray threadArray = new JSONArray();
                for (Map.Entry<Thread,StackTraceElement[]> next : stackMap.entrySet()) {
                    Thread thread = next.getKey();
                    // The crashing thread is found by name alone, so every live Java thread whose
                    // name equals the descriptor's is marked, and a null name matches none.
                    boolean isCrashThread = (descriptor.getThreadName() != null) && (descriptor.getThreadName().equals(thread.getName()));

                    if (isCrashThread) {
                        hasCrashThread = true;
                        JSONObject threadObject = new JSONObject();
                        try {
                            threadObject.put("threadName", thread.getName());
                            threadObject.put("threadId", thread.getId());
                            JSONArray stackArray = new JSONArray();
                            // Frames are numbered from 1 in stack order; a three-frame stack gets
                            // lineId 1, 2, 3.
                            int lineId = 1;
                            for (StackTraceElement stackTraceElement : next.getValue()) {
                                JSONObject stackObj = new JSONObject();
                                stackObj.put("lineId", lineId);
                                stackObj.put("line", stackTraceElement.toString());
                                stackArray.put(stackObj);
                                lineId++;
                            }
                            threadObject.put("isCrashThread", 1);
                            threadObject.put("stackList", stackArray);
                            threadArray.put(threadObject);
                            // The crash thread is kept even with an empty stack, and continue
                            // skips the generic branch so it is not added twice.
                            continue;
                        } catch (JSONException e) {
                            throw new CrashException(e);
                        }
                    }

                    try
                    {
                        StackTraceElement[] elements = next.getValue();
                        // Other threads with no stack frames are left out of the array.
                        if ((elements == null) || (elements.length == 0)) {
                            continue;
                        }

                        JSONObject threadObject = new JSONObject();
                        threadObject.put("threadName", thread.getName());
                        threadObject.put("threadId", thread.getId());
                        JSONArray stackArray = new JSONArray();
                        int lineId = 1;
                        for (StackTraceElement stackTraceElement : next.getValue()) {
                            JSONObject stackObj = new JSONObject();
                            stackObj.put("lineId", lineId);
                            stackObj.put("line", stackTraceElement.toString());
                            stackArray.put(stackObj);
                            lineId++;
                        }
                        threadObject.put("isCrashThread", 0);
                        threadObject.put("stackList", stackArray);
                        threadArray.put(threadObject);
                    } catch (JSONException e) {
                        throw new CrashException(e);
                    }
                }

                // jvm.dmp is written only when some Java thread matched the crash thread's name.
                // Otherwise the gathered array is dropped and only stack.dmp remains.
                if (hasCrashThread) {
                    File jvmFile = new File(crashDir, "jvm.dmp");
                    try {
                        RifleUtils.writeStringToFile(jvmFile, threadArray.toString());
                    } catch (IOException e) {
                        throw new CrashException("write jvm stack error", e);
                    }
                }
                RifleLogger.logInfo("native collector, finish dump stack --->");
            }

            @Override
            public int getType()
            {
                return CrashType.NATIVE.getValue();
            }

            @Override
            public boolean shortUpload() {
                return true;
            }

            @Override
            public void onBasicInfoCollect(CrashInfo crashInfo)
            {
            }
        });
    }

    /**
     * Crashes on purpose through the native library, or just logs a warning when the library did
     * not load.
     */
    public static void triggerNativeCrash() {
        if (!loaded) {
            RifleLogger.logWarn("can not init native collector, compile native lib first");
            return;
        }
        nativeCrash();
    }

    private static native void nativeInit(String rootPath, NativeCrashCallback callback, boolean consumeCrash, boolean printOtherThread);

    private static native void nativeCrash();
}
