/*
 * Buffers diagnostic log records as JSON objects in memory and hands them to CrashSender as one
 * batch. A single lazily created instance holds the pending array. Every record method starts from
 * the same base object (app, user, device and timing fields plus an appLogType), adds its own
 * fields and appends under the instance lock. When the app exits, a background task drains and
 * sends the batch, while flush does the same on the caller's thread. Draining swaps in a fresh
 * array, so records added during a send go into the next batch.
 */
package com.mm.rifle.log;

import android.text.TextUtils;

import com.mm.rifle.CrashInfoHolder;
import com.mm.rifle.CrashSender;
import com.mm.rifle.GlobalState;
import com.mm.rifle.PageTracker;
import com.mm.rifle.RifleLogger;
import com.mm.rifle.TaskExecutor;
import com.mm.rifle.http.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLogRecorder implements PageTracker.AppStateListener {

    /**
     * The instance is built when this holder class is first initialised, which happens on the
     * first getInstance call, and class initialisation runs only once.
     */
    private static class SingletonHolder {
        private static final AppLogRecorder instance = new AppLogRecorder();
    }

    private AppLogRecorder() {
        pendingLogs = new JSONArray();
    }

    public static AppLogRecorder getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Only appendLog and drainLogs touch this array, and both hold the instance lock; it is
     * replaced on drain, never cleared in place.
     */
    private JSONArray pendingLogs;

    @Override
    public void onAppEnter() {
    }

    @Override
    public void onAppExit() {
        // The drain happens inside the task, so records appended before the task runs are still
        // included.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CrashSender.send(drainLogs());
            }
        });
    }

    /**
     * Sends synchronously on the calling thread; an empty array is still passed to send when
     * nothing is pending.
     */
    public void flush() {
        CrashSender.send(drainLogs());
    }

    private synchronized void appendLog(JSONObject log) {
        pendingLogs.put(log);
    }

    /**
     * The caller takes ownership of the returned array, and later appends go to the new one, so no
     * record lands in two batches or falls between them.
     */
    private synchronized JSONArray drainLogs() {
        JSONArray logs = pendingLogs;
        pendingLogs = new JSONArray();
        return logs;
    }

    /**
     * 添加一条事件对象（appLogType 为 3）
     */
    public void recordEvent() {
        // An event record carries only the base fields.
        JSONObject log = createBaseObject(3);
        appendLog(log);
    }

    /**
     * 添加一条流程中断（appLogType 为 1）
     */
    public void recordAbort(int errorType, String msg) {
        JSONObject log = createBaseObject(1);
        try {
            // The three record kinds that use appLogType 1 are told apart by "uploaded": 2 here, 1
            // for an upload start and 0 for its response.
            log.put("logType", 1);
            log.put("abortType", errorType);
            // 是否上传过
            log.put("uploaded", 2);
            // A null message leaves the "msg" key out rather than storing null.
            if (msg != null) {
                log.put("msg", msg);
            }
            appendLog(log);
        } catch (JSONException e) {
            // On a JSON error the record is logged and not appended.
            RifleLogger.logThrowable(e);
        }
    }

    /**
     * 添加一条上传流程（appLogType 为 1）
     */
    public void recordUpload(boolean isMMFile) {
        JSONObject log = createBaseObject(1);
        try {
            log.put("uploaded", 1);
            log.put("uploadType", isMMFile ? 1 : 2);
            appendLog(log);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    /**
     * recordUpload对应
     */
    public void recordUploadResponse(Response response, boolean isMMFile) {
        JSONObject log = createBaseObject(1);
        try {
            log.put("uploaded", 0);
            log.put("uploadType", isMMFile ? 1 : 2);
            // responseCode is added only for a successful response with a non-empty body whose
            // JSON has an integer "code"; if parsing fails, the record is still appended without
            // it.
            if (response != null && response.isSuccessful() && !TextUtils.isEmpty(response.getBody())) {
                String body = response.getBody();
                try {
                    JSONObject object = new JSONObject(body);
                    int code = object.getInt("code");
                    log.put("responseCode", code);
                } catch (JSONException e) {
                    RifleLogger.logThrowable(e);
                }
            }
            appendLog(log);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }

    }

    /**
     * 添加一条KV数据（appLogType 为 2）
     */
    public void recordStackSize(long stackSize) {
        JSONObject log = createBaseObject(2);
        try {
            // A KV record holds one size value under stackFileSize.
            log.put("stackFileSize", stackSize);
            appendLog(log);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    private static JSONObject createBaseObject(int appLogType) {
        JSONObject log = new JSONObject();
        // The collector is read from global state on every call, so each record reflects the
        // current user and device values.
        CrashInfoHolder collector = GlobalState.collector;
        try {
            log.put("appId", GlobalState.appTag);
            log.put("platform", 1);
            log.put("appLogType", appLogType);
            log.put("userId", collector.getUserId());
            log.put("startTimeMillis", collector.getStartTimeMillis());
            // Holds the current time for every record type, not only crashes.
            log.put("crashTimeMillis", System.currentTimeMillis());
            log.put("appVersion", collector.getCrashInfo().getAppVersion());
            log.put("sdkVersion", collector.getCrashInfo().getSdkVersionNumber());
            log.put("sysCode", collector.getCrashInfo().getSysVerCode());
            log.put("model", collector.getCrashInfo().getModel());
        } catch (JSONException e) {
            // After a failure, the fields put so far stay and the partial object is still
            // returned.
            RifleLogger.logThrowable(e);
        }

        return log;
    }
}
