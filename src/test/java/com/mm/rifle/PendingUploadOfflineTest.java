/*
 * Checks that a crash record left on disk is held back while there is no network, and uploaded
 * once connectivity returns. All networks are cleared, a native record folder holding only
 * info.json is created, and Rifle is initialised in the app's own process with both collectors
 * off. The test waits for a broadcast receiver to be registered and expects no upload while the
 * record stays on disk. It then adds a connected Wi-Fi network, sends the connectivity broadcast
 * and runs the main looper, and waits for one upload with the folder gone.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PendingUploadOfflineTest {
    @Rule
    public final StandIn standIn = new StandIn();


    @Test
    public void offlineInitWaitsForConnectivityBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).clearAllNetworks();
        File record = new File(RifleUtils.getCrashDir(app), "crash/native/unknownProcess/2026-01-02_03_04_05");
        assertTrue(record.mkdirs());
        RifleUtils.writeStringToFile(new File(record, "info.json"), "{\"crashType\":2}");

        Rifle.init(app, "app-tag", false, new UserStrategy.Builder()
                .enableJavaCollector(false).enableNativeCollector(false).build(), app.getPackageName());

        StandIn.await("connectivity receiver", () -> !shadowOf(app).getRegisteredReceivers().isEmpty());
        // The short sleep gives an upload that should not start time to appear before the test
        // asserts that none happened.
        Thread.sleep(300);
        assertEquals(0, standIn.uploads().length);
        assertTrue(record.exists());

        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Idling the main looper is what delivers the broadcast to the registered receiver in
        // Robolectric; the sendBroadcast call alone does not run it.
        shadowOf(Looper.getMainLooper()).idle();

        StandIn.await("upload after reconnect", () -> standIn.uploads().length == 1 && !record.exists());
    }
}
