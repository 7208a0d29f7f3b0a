/*
 * Runs crash uploads on a TaskExecutor background task while the calling thread blocks on
 * uploaderLock until the task signals or a timeout passes. Both methods share the waiting flag and
 * the lock, and waiting is only ever set to false, never back to true, so once any task of an
 * instance has finished, later calls on that instance no longer block. upload reports the outcome
 * through an AtomicBoolean written by the task. uploadPendingFiles sends the page names taken from
 * PageTracker and reports nothing.
 */
package com.mm.rifle;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 尝试同步上传本次崩溃
 */
public class FastUploader {

    private final Object uploaderLock = new Object();
    private long timeoutMillis;//最多等待时间
    /**
     * Read and cleared only under uploaderLock, so a task that finishes before the caller reaches
     * wait() is seen here and no notification is lost.
     */
    private boolean waiting;

    /**
     * Written by the background task and read by the caller, possibly before the task ends; it
     * stays false until a successful upload is recorded.
     */
    private AtomicBoolean uploadResult;

    public FastUploader() {
        // Default wait limit of 2000 ms.
        this(2000);
    }

    public FastUploader(long timeoutMillis) {
        this.waiting = true;
        this.uploadResult = new AtomicBoolean(false);
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * When notifyWhenResultBack is false the caller waits with no time limit until the upload
     * ends; when true it waits at most timeoutMillis and returns whatever result is known by then.
     */
    public boolean upload(final File targetFile, final boolean notifyWhenResultBack) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean result = CrashUploader.uploadCrashSync(targetFile);
                uploadResult.set(result);
                synchronized (uploaderLock) {
                    waiting = false;
                    uploaderLock.notifyAll();
                }
            }
        });
        synchronized (uploaderLock) {
            if (waiting) {
                try {
                    if (!notifyWhenResultBack) {
                        uploaderLock.wait();
                    } else {
                        uploaderLock.wait(timeoutMillis);
                    }
                } catch (InterruptedException e) {
                    RifleLogger.logThrowable(e);
                }
            }
        }
        // After a timeout this is false unless the task already stored true.
        return uploadResult.get();
    }

    /**
     * Always waits at most timeoutMillis; the task catches every Throwable from the send so the
     * notify below still runs and releases the caller early.
     */
    public void uploadPendingFiles() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] names = PageTracker.getInstance().takePageNames();
                    if (names != null && names.length > 0) {
                        CrashSender.send(names);
                    }
                } catch (Throwable e) {
                    RifleLogger.logThrowable(e);
                }
                synchronized (uploaderLock) {
                    waiting = false;
                    uploaderLock.notifyAll();
                }
            }
        });
        synchronized (uploaderLock) {
            if (waiting) {
                try {
                    uploaderLock.wait(timeoutMillis);
                } catch (InterruptedException e) {
                    RifleLogger.logThrowable(e);
                }
            }
        }
    }
}
