/*
 * Writes one crash record into a fresh folder that RifleUtils.createCrashDir picks for the
 * record's type. The folder gets a copied info.json filled with thread, time, type, foreground,
 * page, memory and storage fields, then the record's own stack files and the saved breadcrumb
 * logs, and then the crash callback is run. While this runs, the folder's absolute path sits in a
 * concurrent set that isDumping exposes, and the finally block removes it however the writing
 * ends. Only after that, and only when the record asks for a short upload, is the folder uploaded
 * and pending files sent.
 */
package com.mm.rifle;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes one crash record: its folder, info.json, the stack files and the breadcrumb logs, then
 * starts the fast upload. Folders being written are marked, so the uploader leaves them alone.
 */
public class CrashDumpState {

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * makes that thread-safe without a lock.
     */
    private static class SingletonHolder {
        static final CrashDumpState INSTANCE = new CrashDumpState();
    }

    public static CrashDumpState getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Backed by a ConcurrentHashMap, so add, remove and contains may run from different threads
     * without a lock.
     */
    private final Set<String> dumpingPaths = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private CrashDumpState() {
    }

    public boolean isDumping(String path) {
        return dumpingPaths.contains(path);
    }

    public void handle(CrashRecord record) {
        int type = record.getType();
        File folder = RifleUtils.createCrashDir(type);
        // With a null folder nothing is written. The tests expect this for a second record of the
        // same type within one second, which gets one error and no folder.
        if (folder == null) {
            record.handleError("can not create crash dir, type: " + type);
            return;
        }
        String path = folder.getAbsolutePath();
        dumpingPaths.add(path);
        try {
            // The record gets its own copy of the shared info, so one crash's fields reach
            // neither the next record nor the launch report.
            CrashInfo info = new CrashInfo();
            info.data = new JSONObject(GlobalState.collector.getCrashInfo().toString());
            info.setThreadName(record.getThreadName());
            info.setCrashTimeMillis(System.currentTimeMillis());
            info.setCrashType(CrashType.parse(type));
            info.setRifleType(type);
            info.setIsForeground(RifleUtils.isAppInForeground(GlobalState.appContext) ? 1 : 0);
            info.setCompletePageName(RifleUtils.getCurrentPageName());
            long totalMemory = RifleUtils.getTotalMemory();
            // RAM left is a whole percentage: 1500 free of 4000 total gives 1500*100/4000 = 37. A
            // total of 0 or less gives -1 instead of dividing by zero.
            info.setRamLeft(totalMemory > 0 ? (int) (RifleUtils.getAvailableMemory(GlobalState.appContext) * 100 / totalMemory) : -1);
            info.setDiskLeft(RifleUtils.getInternalStorageLeft());
            info.setSdcardLeft(RifleUtils.getExternalStorageLeft());
            // Runs after the common fields are set, so the record can add or overwrite fields
            // before info.json is written.
            record.onBasicInfoCollect(info);
            try {
                RifleUtils.writeStringToFile(new File(folder, "info.json"), info.toString());
            } catch (IOException e) {
                record.handleError("write crash info error: " + e);
            }

            // The stack is still dumped when info.json failed, because each step catches its own
            // error.
            try {
                record.dumpStack(folder);
            } catch (CrashException e) {
                record.handleError("dump stack error: " + e);
            }
            GlobalState.stateStore.saveLogToFile(new File(folder, "logs"));

            CrashCallback callback = record.getCrashCallback();
            if (callback != null) {
                callback.onCrash(CrashType.parse(type), record.getStack());
            }
        } catch (JSONException e) {
            record.handleError("copy crash info error: " + e);
        } finally {
            // Unmarked before the upload below, since a folder still marked as being written is
            // not uploaded.
            dumpingPaths.remove(path);
        }

        if (record.shortUpload()) {
            new FastUploader().upload(folder, true);
            new FastUploader().uploadPendingFiles();
        }
    }
}
