/*
 * Keeps, for each original host name, an ordered list of candidate addresses whose head is the one
 * to use next. Lists are loaded lazily from RefereeStorage, reordered by markSuccess and
 * markFailure, and replaced by a config fetch. Building the single instance loads the stored
 * update time and interval and may start a fetch at once. fetchConfig runs on TaskExecutor, lets
 * only one fetch run at a time, and falls back to a built-in config string when the server returns
 * nothing. Lists are changed under the instance lock, while the map itself is concurrent.
 */
package com.mm.rifle.referee;

import android.text.TextUtils;

import com.mm.rifle.CrashSender;
import com.mm.rifle.GlobalState;
import com.mm.rifle.NetworkUtil;
import com.mm.rifle.RifleLogger;
import com.mm.rifle.TaskExecutor;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class RefereeCache {

    private static class SingletonHolder {
        private static RefereeCache instance = new RefereeCache();
    }

    /**
     * Static and concurrent, but the LinkedList values are not, so they are only changed inside
     * synchronized methods or the block locked on the instance.
     */
    private static final Map<String, LinkedList<String>> hostCache = new ConcurrentHashMap<>();

    public static RefereeCache getInstance() {
        return SingletonHolder.instance;
    }

    private long lastUpdateTime;
    private long refreshInterval;
    /**
     * Set while a fetch is queued or running and reset in the fetch's finally block.
     */
    private AtomicBoolean fetching = new AtomicBoolean(false);

    private RefereeCache() {
        lastUpdateTime = RefereeStorage.loadLastUpdateTime();
        // The stored interval is compared with millisecond differences. The fallback is one day,
        // and fetchConfig stores the server value times 1000.
        refreshInterval = RefereeStorage.loadRefreshInterval(86400000L);
        // The first getInstance call can therefore queue a background fetch.
        refreshIfExpired();
    }

    private void refreshIfExpired() {
        long now = System.currentTimeMillis();
        // Example: lastUpdateTime 1000 and interval 86400000; at now 86401001 the difference is
        // 86400001, which exceeds the interval, so a fetch starts.
        if (now - lastUpdateTime > refreshInterval) {
            fetchConfig();
        }
    }

    /**
     * Stored hosts are loaded once per origin and cached even when empty; for an empty list
     * peekFirst gives null, and the interceptor then falls back to the origin host.
     */
    public synchronized String resolveHost(String originAddress) {
        if (!hostCache.containsKey(originAddress)) {
            List<String> ips = RefereeStorage.loadHosts(originAddress);
            hostCache.put(originAddress, new LinkedList<>(ips));
        }
        LinkedList<String> list = hostCache.get(originAddress);
        if (list == null) {
            return null;
        }
        RifleLogger.logInfo("Rifle", "get host: %s in %s", list.peekFirst(), Arrays.toString(list.toArray()));
        return list.peekFirst();
    }

    /**
     * Moves a working address to the front: [a, b, c] with success on c becomes [c, a, b]. An
     * address already at the front is left alone, and an unknown one is inserted at the front.
     */
    public synchronized void markSuccess(String originAddress, String currentAddress) {
        refreshIfExpired();
        LinkedList<String> list = hostCache.get(originAddress);
        if (list == null) {
            return;
        }
        int index = list.indexOf(currentAddress);
        if (index > 0) {
            list.remove(index);
            list.addFirst(currentAddress);
            return;
        }
        if (index < 0) {
            list.addFirst(currentAddress);
        }
    }

    public synchronized void markFailure(String originAddress, String currentAddress) {
        // Failures while the device is offline are ignored, so a lost connection does not push
        // working addresses down the list.
        if (!NetworkUtil.isNetworkConnected(GlobalState.appContext)) {
            return;
        }

        RifleLogger.logWarn("Rifle", "address failed : %s %s", originAddress, currentAddress);

        refreshIfExpired();

        LinkedList<String> list = hostCache.get(originAddress);
        // A failed address moves to the back: [a, b, c] with failure on a becomes [b, c, a], so
        // the next resolveHost returns b. An address already last, or not in the list, is left as
        // is.
        int index = list.indexOf(currentAddress);
        if (index < 0) {
            return;
        }
        if (index != list.size() - 1) {
            list.remove(index);
            list.addLast(currentAddress);
        }
    }

    private void fetchConfig() {
        // getAndSet returns the old flag, so a second caller returns here while a fetch is in
        // flight.
        if (fetching.getAndSet(true)) {
            return;
        }
        RifleLogger.logInfo("referee fetch config--->");
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = CrashSender.fetchConfig();
                    if (TextUtils.isEmpty(json)) {
                        RifleLogger.logDebug("referee request failed, use default config");
                        // The built-in string makes sure the steps below still run and a timestamp
                        // is saved when the server returns nothing.
                        json = "{\n    \"idc\":{\n        \"cosmos-compass-api.immomo.com\":[\n            {\n                \"host\":\"203.0.113.10\"\n            }\n        ]\n    },\n    \"referee.immomo.com\":[\n        \"203.0.113.11\"\n    ],\n    \"ec\":0,\n    \"em\":\"success\",\n    \"referee_update_interval\":86400,\n    \"version\":161,\n    \"idc_fails\":1,\n    \"referee_fails\":1\n}";
                    }

                    // Locks on the instance so these list replacements do not interleave with
                    // resolveHost or the mark methods.
                    synchronized (RefereeCache.this) {
                        if (!TextUtils.isEmpty(json)) {
                            // The timestamp is saved before parsing, so even if the JSON later
                            // fails to parse, the next fetch waits a full interval.
                            lastUpdateTime = System.currentTimeMillis();
                            RefereeStorage.saveLastUpdateTime(lastUpdateTime);

                            JSONObject respObject = new JSONObject(json);
                            int version = respObject.optInt("version", 0);
                            RefereeStorage.saveVersion(version);

                            // The server gives seconds; for example 86400 becomes 86400000 ms, the
                            // same unit that refreshIfExpired compares against.
                            refreshInterval = respObject.optLong("referee_update_interval", 86400L) * 1000L;
                            RefereeStorage.saveRefreshInterval(refreshInterval);

                            // getJSONObject throws when "idc" is missing; the exception is caught
                            // below and neither host list is updated.
                            JSONObject idc = respObject.getJSONObject("idc");
                            JSONArray refereeArray = respObject.optJSONArray("referee.immomo.com");
                            if (refereeArray != null) {
                                LinkedList<String> ips = new LinkedList<>();
                                // The domain name itself heads the new list, ahead of the
                                // downloaded addresses, and the whole list replaces any earlier
                                // order.
                                ips.addFirst("referee.immomo.com");
                                for (int i = 0; i < refereeArray.length(); i++) {
                                    String ip = refereeArray.getString(i);
                                    if (!TextUtils.isEmpty(ip)) {
                                        RifleLogger.logInfo("Rifle", "download ip : %s -> %s", "referee.immomo.com", ip);
                                        ips.add(ip);
                                    }
                                }
                                hostCache.put("referee.immomo.com", ips);
                                RefereeStorage.saveHosts("referee.immomo.com", ips);
                            }

                            JSONArray idcArray = idc.optJSONArray("cosmos-compass-api.immomo.com");
                            if (idcArray != null) {
                                String host = "cosmos-compass-api.immomo.com";
                                hostCache.remove(host);
                                LinkedList<String> ips = new LinkedList<>();
                                ips.addFirst(host);
                                for (int i = 0; i < idcArray.length(); i++) {
                                    // Each entry is an object whose "host" value is one address;
                                    // entries with an empty host are skipped.
                                    JSONObject object = idcArray.getJSONObject(i);
                                    if (object != null) {
                                        String ip = object.optString("host");
                                        if (!TextUtils.isEmpty(ip)) {
                                            RifleLogger.logInfo("Rifle", "download ip : %s -> %s", host, ip);
                                            ips.add(ip);
                                        }
                                    }
                                }
                                hostCache.put(host, ips);
                                RefereeStorage.saveHosts(host, ips);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure is only logged; the finally block still clears the flag so a
                    // later expiry check can fetch again.
                    RifleLogger.logThrowable(e);
                } finally {
                    fetching.set(false);
                }
            }
        });
    }
}
