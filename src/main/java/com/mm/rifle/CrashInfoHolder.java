/*
 * Owns one lazily built CrashInfo and keeps it in step with the start time, user id and custom
 * attributes, whatever order they arrive in. Each setter stores its value locally and also writes
 * it into the report if the report already exists. getCrashInfo copies the stored values in when
 * it first builds the report. The setters and getCrashInfo are synchronized on the holder, so
 * building and updating never interleave.
 */
package com.mm.rifle;

import android.content.Context;
import android.os.Build;

public class CrashInfoHolder {
    private long startTimeMillis;
    private String userId;
    /**
     * The store holds the attribute values, and the report only ever holds a JSON snapshot of
     * them, refreshed on each put.
     */
    private AttributeStore attributes = new AttributeStore();
    private CrashInfo crashInfo;

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public synchronized void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
        if (crashInfo != null) {
            crashInfo.setStartTimeMillis(startTimeMillis);
        }
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
        if (crashInfo != null) {
            crashInfo.setUserId(userId);
        }
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The first call needs GlobalState.appContext to be non-null, because it is dereferenced to
     * read the package name. Later calls skip the block and return the same instance, so device
     * and app fields are captured only once.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public synchronized CrashInfo getCrashInfo() {
        if (crashInfo == null) {
            crashInfo = new CrashInfo();
            UserStrategy strategy = GlobalState.userStrategy;
            Context context = GlobalState.appContext;
            String packageName = context.getPackageName();
            String processName = RifleUtils.getCurrentProcessName(GlobalState.appContext);  // 获取运行中的进程名
            String appVersionCode = RifleUtils.getAppVersionCode(GlobalState.appContext, GlobalState.userStrategy);      // 获取运行中的程序的版本号
            String systemVersion = RifleUtils.getOsVersion();            // 获取操作系统版本的字符串
            int systemCode = RifleUtils.getSdkVersion();                              // 获取操作系统版本编号
            String cpuAbi = Build.CPU_ABI;                                      // 获取手机CPU指令集
            String phoneModel = RifleUtils.getDeviceModel();                          // 获取手机型号
            String phoneBrand = RifleUtils.getDeviceManufacturer();                   // 获取手机品牌

            // A null userId is skipped here, which leaves the key absent until setUserId supplies
            // one.
            if (userId != null) {
                crashInfo.setUserId(userId);
            }
            crashInfo.setStartTimeMillis(startTimeMillis);
            crashInfo.setUserAttributes(attributes.toJson());
            crashInfo.setPackageName(packageName);
            crashInfo.setProcess(processName);
            crashInfo.setAppVersion(RifleUtils.getAppVersion(GlobalState.appContext, GlobalState.userStrategy));
            crashInfo.setAppVersionCode(appVersionCode);
            crashInfo.setSysVerName(systemVersion);
            crashInfo.setSysVerCode(systemCode);
            crashInfo.setArchitecture(cpuAbi);
            crashInfo.setModel(phoneModel);
            crashInfo.setManufacturer(phoneBrand);
            // Channel is written only when a strategy exists and returns a non-null channel.
            if (strategy != null && strategy.getChannel() != null) {
                crashInfo.setChannel(strategy.getChannel());
            }
            crashInfo.setDeviceId(RifleUtils.getMmuid(GlobalState.appContext));
            crashInfo.setIsRoot(SystemVersionUtils.isRooted());
            crashInfo.setMappingMD5(RifleUtils.readMappingMd5(GlobalState.appContext));

            // Both version numbers are fixed literals, not values read from the device.
            crashInfo.setSdkVersionNumber(2001002L);
            // If setting the native version throws, the failure is logged only when the native
            // collector is enabled, and the rest of the report is still built.
            try {
                crashInfo.setNativeSdkVersionNumber(1001006L);
            } catch (Throwable e) {
                if (GlobalState.userStrategy.isEnableNativeCollector()) {
                    RifleLogger.logWarn("do not find native lib");
                    RifleLogger.logThrowable(e);
                }
            }
            crashInfo.setDeviceOrientation(RifleUtils.getOrientation(GlobalState.appContext));
            // The filter key receives the package name, the same value stored under packageName.
            crashInfo.setFilter(context.getPackageName());
        }

        return crashInfo;
    }

    public synchronized void putStringAttribute(String key, String value) {
        // Each put re-serializes the whole store into the report if the report has been built.
        // Otherwise the value waits in the store until getCrashInfo builds the report.
        attributes.put(key, value);
        if (crashInfo != null) {
            crashInfo.setUserAttributes(attributes.toJson());
        }
    }

    public synchronized void putNumberAttribute(String key, Number value) {
        attributes.put(key, value);
        if (crashInfo != null) {
            crashInfo.setUserAttributes(attributes.toJson());
        }
    }
}
