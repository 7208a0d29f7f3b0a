/*
 * Collects one crash report as a single JSONObject with fixed string keys, and offers typed
 * setters and getters over it. Setters catch any JSONException and log it through RifleLogger, so
 * filling a report never passes that exception to the caller. Getters read with opt* calls, so an
 * absent key gives a default: an empty string, zero, false, null for the attributes object, or -1
 * for the two SDK version numbers. Many fields, such as threadName, crashTimeMillis, ramLeft and
 * exceptionInfo, have no getter and are read back only through toString or the package-private
 * data field.
 */
package com.mm.rifle;

import android.text.TextUtils;

import com.mm.rifle.exception.RifleException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 崩溃信息实体
 */
public class CrashInfo {

    /**
     * Backing store for every field. It is package-private, so classes in com.mm.rifle can reach
     * it directly as well as through the accessors.
     */
    JSONObject data;

    /**
     * The platform key is written at construction, so every report carries it even when no other
     * setter is called.
     */
    public CrashInfo() {
        data = new JSONObject();
        setPlatform();
    }

    public String getUserId() {
        return data.optString("userId");
    }

    /**
     * Under org.json, putting a null value removes the key, so setUserId(null) clears an earlier
     * id and getUserId then returns an empty string.
     */
    public void setUserId(String userId) {
        try {
            data.put("userId", userId);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public String getPackageName() {
        return data.optString("packageName");
    }

    public void setPackageName(String packageName) {
        try {
            data.put("packageName", packageName);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public String getProcess() {
        return data.optString("process");
    }

    public void setProcess(String process) {
        try {
            data.put("process", process);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public void setThreadName(String threadName) {
        try {
            data.put("threadName", threadName);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    /**
     * optLong returns 0 when the start time was never set, so a 0 here can also mean unset.
     */
    public long getStartTimeMillis() {
        return data.optLong("startTimeMillis");
    }

    public void setStartTimeMillis(long startTimeMillis) {
        try {
            data.put("startTimeMillis", startTimeMillis);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public void setCrashTimeMillis(long crashTimeMillis) {
        try {
            data.put("crashTimeMillis", crashTimeMillis);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public String getAppVersion() {
        return data.optString("appVersion");
    }

    public void setAppVersion(String appVersion) {
        try {
            // Null or whitespace-only versions are replaced with "unknown", so this setter never
            // leaves the key blank or removes it. For example, " " trims to empty and is stored as
            // "unknown".
            if (appVersion == null || TextUtils.isEmpty(appVersion.trim())) {
                appVersion = "unknown";
            }
            data.put("appVersion", appVersion);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public String getAppVersionCode() {
        return data.optString("appVersionCode");
    }

    public void setAppVersionCode(String appVersionCode) {
        try {
            data.put("appVersionCode", appVersionCode);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public String getRom() {
        return data.optString("rom");
    }

    public void setRom(String rom) {
        try {
            data.put("rom", rom);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public String getArchitecture() {
        return data.optString("architecture");
    }

    public void setArchitecture(String architecture) {
        try {
            data.put("architecture", architecture);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public String getModel() {
        return data.optString("model");
    }

    public void setModel(String model) {
        try {
            data.put("model", model);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public String getManufacturer() {
        return data.optString("manufacturer");
    }

    public void setManufacturer(String manufacturer) {
        try {
            data.put("manufacturer", manufacturer);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public String getSysVerName() {
        return data.optString("sysVerName");
    }

    public void setSysVerName(String sysVerName) {
        try {
            data.put("sysVerName", sysVerName);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    /**
     * optInt gives 0 when sysVerCode is unset or cannot be read as a number.
     */
    public int getSysVerCode() {
        return data.optInt("sysVerCode");
    }

    public void setSysVerCode(int sysVerCode) {
        try {
            data.put("sysVerCode", sysVerCode);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public void setUserAttributes(JSONObject attributes) {
        try {
            data.put("userAttributes", attributes);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public JSONObject getUserAttributes() {
        // Returns null, not an empty object, when no attributes were set or the stored value is
        // not a JSON object.
        return data.optJSONObject("userAttributes");
    }

    public void setCrashType(CrashType crashType) {
        try {
            // Only the enum's getValue() is stored, not the constant itself, and there is no
            // getter to map it back.
            data.put("crashType", crashType.getValue());
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public void setRifleType(int type) {
        try {
            data.put("rifleType", type);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public void setIsForeground(int foreground) {
        try {
            data.put("isForeground", foreground);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public void setDeviceId(String deviceId) {
        try {
            data.put("deviceId", deviceId);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public String getDeviceId() {
        return data.optString("deviceId");
    }

    public void setChannel(String channel) {
        try {
            data.put("channel", channel);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public String getChannel() {
        return data.optString("channel");
    }

    public void setIsRoot(boolean isRoot) {
        try {
            // The flag is stored as 1 or 0 rather than as a JSON boolean. isRoot() compares the
            // stored value with 1, so a missing key reads as false.
            data.put("isRoot", isRoot ? 1 : 0);
        } catch (JSONException ex) {
            RifleLogger.logThrowable(ex);
        }

    }

    public boolean isRoot() {
        return data.optInt("isRoot") == 1;
    }

    public void setMappingMD5(String mappingMD5) {
        try {
            data.put("mappingMD5", mappingMD5);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public String getMappingMD5() {
        return data.optString("mappingMD5");
    }



    /**
     * This method is public and can be called again, but it always writes the same constant, so a
     * repeat call leaves the report unchanged.
     */
    public void setPlatform() {
        try {
            data.put("platform", 1);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public void setSdkVersionNumber(long versionNumber) {
        try {
            data.put("sdkVersionNumber", versionNumber);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public long getSdkVersionNumber() {
        // -1 is the default here, so an unset version can be told apart from a stored 0.
        return data.optLong("sdkVersionNumber", -1L);
    }

    public void setNativeSdkVersionNumber(long versionNumber) {
        try {
            // This key is spelled with uppercase SDK, unlike sdkVersionNumber, and the getter
            // below must use the same spelling.
            data.put("nativeSDKVersionNumber", versionNumber);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public long getNativeSdkVersionNumber() {
        return data.optLong("nativeSDKVersionNumber", -1L);
    }

    public void setRamLeft(int ramLeft) {
        try {
            data.put("ramLeft", ramLeft);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public void setDiskLeft(int diskLeft) {
        try {
            data.put("diskLeft", diskLeft);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public void setSdcardLeft(int sdcardLeft) {
        try {
            data.put("sdcardLeft", sdcardLeft);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public void setFilter(String filter) {
        try {
            data.put("filter", filter);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public String getFilter() {
        return data.optString("filter");
    }

    public void setDeviceOrientation(int deviceOrientation) {
        try {
            data.put("deviceOrientation", deviceOrientation);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public void setCompletePageName(String completePageName) {
        try {
            data.put("completePageName", completePageName);
        } catch (JSONException e) {
            RifleLogger.logThrowable(e);
        }
    }

    public void setExceptionInfo(RifleException exception) {
        // A null exception returns before any change, so any exceptionInfo already stored is kept.
        if (exception == null) {
            return;
        }
        try {
            // The fields are assembled in a separate object and attached only at the end. A
            // failure part-way through therefore leaves the previous exceptionInfo in place.
            JSONObject exceptionInfo = new JSONObject();
            // Category is always written, while name, reason and callStack are added only when
            // non-null, so readers must treat those three keys as optional. A null category throws
            // here and is caught below.
            exceptionInfo.put("category", exception.getCategory().value());
            if (exception.getName() != null) {
                exceptionInfo.put("name", exception.getName());
            }
            if (exception.getReason() != null) {
                exceptionInfo.put("reason", exception.getReason());
            }
            if (exception.getCallStack() != null) {
                // Frames are copied into a JSONArray in the order getCallStack returns them.
                JSONArray callStackJSON = new JSONArray();
                String[] strs = exception.getCallStack();
                for (String str : strs) {
                    callStackJSON.put(str);
                }
                exceptionInfo.put("callStack", callStackJSON);
            }
            data.put("exceptionInfo", exceptionInfo);
        }catch (Throwable e) {
            RifleLogger.logThrowable(e);
        }
    }

    @Override
    public String toString() {
        // Serializes the whole report, including the fields that have no getter. This string is
        // the only public way to read those fields.
        return data.toString();
    }
}
