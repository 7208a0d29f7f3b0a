/*
 * Reacts to the app entering and leaving the foreground. On exit it reports the recorded page
 * names and arms a 30-second timer on the main looper. On a later enter it cancels that timer. If
 * the timer has already fired, that enter calls CrashSender.send() once. Both events are also
 * passed on to AppLogRecorder.
 */
package com.mm.rifle;

import android.os.Handler;
import android.os.Looper;

import com.mm.rifle.log.AppLogRecorder;

public class AppLifecycleListener
        implements PageTracker.AppStateListener
{
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean rebootDetected;
    private boolean exitTimerPending;
    /**
     * Runs only if no onAppEnter cancels it within 30 s of an exit, and sets rebootDetected so the
     * next enter sends.
     */
    private Runnable rebootTimeoutTask = new Runnable() {
        @Override
        public void run() {
            RifleLogger.logInfo("report code reboot next enter app");
            AppLifecycleListener.this.exitTimerPending = false;
            AppLifecycleListener.this.rebootDetected = true;
        }
    };

    @Override
    public void onAppEnter() {
        RifleLogger.logInfo("enter app");
        if (this.exitTimerPending) {
            this.handler.removeCallbacks(this.rebootTimeoutTask);
        }
        if (this.rebootDetected) {
            this.rebootDetected = false;
            CrashSender.send();
        }
        AppLogRecorder.getInstance().onAppEnter();
    }

    @Override
    public void onAppExit()
    {
        RifleLogger.logInfo("exit app");
        reportPages();
        if (this.exitTimerPending) {
            this.handler.removeCallbacks(this.rebootTimeoutTask);
        }
        // Cancelling the earlier post first keeps a single pending timer, counted from the latest
        // exit.
        this.exitTimerPending = true;
        this.handler.postDelayed(this.rebootTimeoutTask, 30000L);
        AppLogRecorder.getInstance().onAppExit();
    }

    private void reportPages()
    {
        String[] pageNames = PageTracker.getInstance().takePageNames();
        if ((pageNames == null) || (pageNames.length == 0)) {
            return;
        }
        CrashSender.sendWithPages(pageNames);
    }
}
