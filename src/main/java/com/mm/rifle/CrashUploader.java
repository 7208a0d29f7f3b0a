/*
 * Sends stored crash reports to the server. uploadAll runs on TaskExecutor and does three things
 * in order: it uploads each crash directory under the crash root, then any zip left in the
 * uploading directory, then deletes .dmp files in the root directory. Each crash directory is
 * zipped into the uploading directory and then deleted. The zip goes to CrashSender.upload with
 * one retry, and success is judged by a code in the JSON response body. While the device is
 * offline, a broadcast receiver waits for connectivity before the pass runs.
 */
package com.mm.rifle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipOutputStream;

import com.mm.rifle.http.Response;
import com.mm.rifle.log.AppLogRecorder;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashUploader {
    /**
     * This flag is set when a pass begins and is never cleared in this class. After the first
     * online pass, later calls return at that check.
     */
    private static AtomicBoolean uploading = new AtomicBoolean(false);

    /**
     * Returns true only when the server accepts the zip. A path that is not a directory, or a
     * directory that is still being dumped, returns false and stays on disk for a later pass.
     */
    public static boolean uploadCrashSync(File crashFile) {
        if (crashFile.isDirectory()) {
            try {
                String crashPath = crashFile.getAbsolutePath();
                if (TextUtils.isEmpty(crashPath)) {
                    return false;
                }
                if (CrashDumpState.getInstance().isDumping(crashPath)) {
                    RifleLogger.logDebug("crash is dumping, can not upload it");
                    return false;
                }

                RifleLogger.logInfo("uploadCrashSync");
                File uploadingDir = RifleUtils.getUploadingDir();
                RifleLogger.logInfo("start compress file");
                // The zip is named after the MD5 of the directory path, so zipping the same
                // directory again replaces the earlier zip, which is deleted first.
                String name = RifleUtils.md5(crashFile.getAbsolutePath());
                File zipFile = new File(uploadingDir,name + ".zip");
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                ZipOutputStream zipOutputStream = null;
                try {
                    zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
                    long startTime = System.currentTimeMillis();
                    ZipUtils.addToZip(crashFile, zipOutputStream, "crash", true);
                    RifleLogger.logInfo("compress log file time: %s", System.currentTimeMillis() - startTime);
                } catch (Throwable e) {
                    RifleLogger.logThrowable(e);
                    AppLogRecorder.getInstance().recordAbort(7, Log.getStackTraceString(e));
                    zipFile.delete();
                    return false;
                } finally {
                    if (zipOutputStream != null) {
                        try {
                            zipOutputStream.close();
                        } catch (IOException e) {
                            RifleLogger.logThrowable(e);
                        }
                    }
                }
                // The crash directory is deleted before the upload. After a failed upload, the zip
                // in the uploading directory is the only copy, and the second loop of
                // uploadCachedCrashes tries it again.
                if (zipFile.exists()) {
                    String crashAlias = crashFile.getName();
                    RifleUtils.deleteRecursively(crashFile);
                    long uploadStartTime = System.currentTimeMillis();
                    long fileSize = zipFile.length();
                    // A retry of 1 means up to two attempts, and the zip is deleted on success.
                    boolean ret = uploadWithRetry(zipFile, 1, true);
                    RifleLogger.logInfo("upload zip(%d) file %s cost time: %d", fileSize, crashAlias, System.currentTimeMillis() - uploadStartTime);

                    return ret;
                } else {
                    AppLogRecorder.getInstance().recordAbort(6, null);
                }
            } catch (Throwable e) {
                RifleLogger.logThrowable(e);
            }

        } else {
            RifleLogger.logInfo("uploadCrashSync failed, error crash dir");
        }

        return false;
    }

    @SuppressWarnings("SameParameterValue")
    private static boolean uploadWithRetry(File zipFile, int retry, boolean delete) {
        return performUpload(zipFile, retry, delete, true);
    }

    /**
     * Calls itself with retry decremented after each failure, so it makes retry + 1 attempts. For
     * example, with retry 1 the first failure calls again with 0, and a second failure records the
     * response and returns false. Success needs an HTTP success, a non-empty body and a JSON code
     * of 10000 or 10005. Any other code, a missing code or a body that is not JSON counts as
     * failure. The record flag is passed through to AppLogRecorder.
     */
    private static boolean performUpload(File zipFile, int retry, boolean delete, boolean record) {
        RifleLogger.logInfo("perform upload crash, retry count: %d", retry);
        boolean ret = false;
        Response response =  CrashSender.upload(zipFile);
        if (response != null && response.isSuccessful() && !TextUtils.isEmpty(response.getBody())) {
            try {
                JSONObject jsonObject = new JSONObject(response.getBody());
                int code = jsonObject.getInt("code");
                switch (code) {
                    case 10005:
                    case 10000:
                        ret = true;
                        break;
                }
            } catch (JSONException e) {
                RifleLogger.logThrowable(e);
            }
        }

        if (ret) {
            if (delete) {
                // On failure the zip stays on disk, and the caller decides whether to delete it.
                zipFile.delete();
            }
            AppLogRecorder.getInstance().recordUpload(record);
            return true;
        }
        if (retry <= 0) {
            AppLogRecorder.getInstance().recordUploadResponse(response, record);
            return false;
        }

        return performUpload(zipFile, --retry, delete, record);
    }

    public static void uploadAll() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                uploadCachedCrashes();
                // Dump files are deleted after the upload pass returns, including when it returned
                // early because the device was offline.
                deleteDumpFiles();
            }
        });
    }

    private static void deleteDumpFiles() {
        // Only files directly in the root directory whose names end in .dmp are removed, and each
        // deletion is recorded as an event first.
        File[] dumpFiles = RifleUtils.getRootDir().listFiles();
        if (dumpFiles == null || dumpFiles.length == 0) {
            return;
        }
        for (File file : dumpFiles) {
            if (file.getName().endsWith(".dmp")) {
                AppLogRecorder.getInstance().recordEvent();
                file.delete();
            }
        }
    }

    private static void uploadCachedCrashes() {

        // When offline, registers a receiver that reruns this method once connectivity returns.
        // The receiver unregisters itself once connectivity returns or an upload has started.
        if (!NetworkUtil.isNetworkConnected(GlobalState.appContext)) {
            IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            GlobalState.appContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    if (uploading.get() || NetworkUtil.isNetworkConnected(context)) {
                        GlobalState.appContext.unregisterReceiver(this);
                    }
                    if (NetworkUtil.isNetworkConnected(context)) {
                        // 网络恢复且尚未开始上传时, 重新上传
                        if (!uploading.get()) {
                            TaskExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    uploadCachedCrashes();
                                }
                            });
                        }
                    }
                }
            }, intentFilter);
            return;
        }

        // getAndSet checks and claims the flag in one atomic step, so two concurrent callers
        // cannot both start a pass.
        if (uploading.getAndSet(true)) {
            return;
        }
        File crashRootDir = RifleUtils.getCrashRootDir();
        File[] uploadTypes = crashRootDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, and that case is
        // treated as having no crashes.
        if (uploadTypes == null) {
            uploadTypes = new File[0];
        }
        RifleLogger.logInfo("-->  start upload origin files");
        // Entries are expected three levels deep (crash root, type, directory, crash entry). Each
        // crash entry goes to uploadCrashSync, which rejects anything that is not a directory.
        for (File uploadType : uploadTypes) {
            File [] dirs = uploadType.listFiles();
            if (dirs != null && dirs.length != 0) {
                for (File dir : dirs) {
                    File[] files = dir.listFiles();
                    if (files == null || files.length == 0) {
                        continue;
                    }
                    for (File file : files) {
                        String uploadFileName = file.getName();
                        boolean success = uploadCrashSync(file);
                        RifleLogger.logInfo("Rifle", "==> %s : %b", uploadFileName, success);
                    }
                }
            }
        }

        // Zips left by failed uploads get one more upload with one retry and record set to false.
        // Anything in this directory that is not a .zip is removed.
        File uploadingDir = RifleUtils.getUploadingDir();
        File[] files = uploadingDir.listFiles();
        if (files != null && files.length > 0) {
            RifleLogger.logInfo("--> start upload zip files");
            for (File file : files) {
                String name = file.getName();
                if (!name.endsWith(".zip")) {
                    if (file.isDirectory()) {
                        RifleUtils.deleteRecursively(file);
                    } else {
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    continue;
                }

                boolean success = performUpload(file, 1, true, false);
                RifleLogger.logInfo("Rifle", "==> %s : %b", name, success);
                // A zip that fails here is deleted, so its report gets no further attempts after
                // this loop.
                if (!success) {
                    file.delete();
                }
            }
        }

    }

}
