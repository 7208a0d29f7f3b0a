/*
 * Reports whether the device has any network whose NetworkInfo state is CONNECTED. It looks up
 * each network on API 21 and later, and uses the older whole-list lookup on earlier versions or
 * when the newer call is missing.
 */
package com.mm.rifle;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.DeadSystemException;

public class NetworkUtil {

    /**
     * 判断是否联网
     *
     * @param context
     * @return
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // 系统5.0以后判断所有的网络
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Any single network in CONNECTED state is enough; a network whose info lookup
                // throws is skipped.
                Network[] networks = connectivityManager.getAllNetworks();
                if (networks == null) {
                    return false;
                }

                for (Network network : networks) {
                    NetworkInfo networkInfo = null;
                    try {
                        networkInfo = connectivityManager.getNetworkInfo(network);
                    } catch (Exception ignored) {
                    }
                    if (networkInfo != null && NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
                        return true;
                    }
                }
            } catch (NoSuchMethodError ex) {
                // fall back when `getAllNetworks` is unavailable
                return hasConnectedNetworkInfo(connectivityManager);
            }catch (Throwable ex) {
                RifleLogger.logThrowable(ex);
                // On API 24 and later, a DeadSystemException matched by exact class counts as
                // connected; every other failure counts as not connected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && DeadSystemException.class.equals(ex.getClass())) {
                    return true;
                }
                return false;
            }

        } else {
            return hasConnectedNetworkInfo(connectivityManager);
        }
        // Reached when no network is CONNECTED.
        return false;
    }

    /**
     * Path for API levels before 21 and fallback: true if any entry from getAllNetworkInfo is
     * CONNECTED. A failing call or a null array gives false.
     */
    private static boolean hasConnectedNetworkInfo(ConnectivityManager mgr) {
        NetworkInfo[] info = null;
        try{
            info = mgr.getAllNetworkInfo();
        }catch(Exception ex){
            return false;
        }

        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }
}
