/*
 * Initialises the crash library when the application is created, with a version name, a channel
 * and a callback that logs each crash type, then sets a user id and one user attribute.
 */
package com.mm.rifle.example;

import android.app.Application;
import android.util.Log;

import com.mm.rifle.CrashCallback;
import com.mm.rifle.CrashType;
import com.mm.rifle.Rifle;
import com.mm.rifle.UserStrategy;

/**
 * What an app does: starts the library from its Application.
 */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Rifle.init(this, "example-app", true, new UserStrategy.Builder()
                .versionName("1.0.0")
                .channel("example")
                .crashCallback(new CrashCallback() {
                    @Override
                    public void onCrash(CrashType crashType, String stack) {
                        // Only the crash type is logged; the stack text passed alongside is not
                        // used here.
                        Log.i("ExampleApp", "crash callback: " + crashType);
                    }
                })
                .build());
        Rifle.setUserId("example-user");
        Rifle.putUserKeyValue("plan", "free");
    }
}
