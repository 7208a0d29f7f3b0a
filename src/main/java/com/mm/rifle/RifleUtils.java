/*
 * Static helpers for the crash collector: device and app identity strings, the on-disk layout of
 * crash, log and upload folders under GlobalState.rootPath, file writing, moving and recursive
 * deletion, MD5 hex digests, storage and memory figures, and display names for activities. The
 * folder helpers create missing directories as they resolve paths and read GlobalState.rootPath
 * and GlobalState.appContext, so those must be set before any of them runs. Process name, mmuid,
 * crash dir, total memory and page names are kept in static fields after lookup. Most failures are
 * logged through RifleLogger and turned into fallback values instead of being thrown.
 */
package com.mm.rifle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.mm.mdata.MData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RifleUtils {
    /**
     * -1 marks "not computed yet"; getTotalMemory stores 0 when parsing fails, so a failed read is
     * not retried.
     */
    private static long cachedTotalMemory = -1L;
    private static String cachedModel;
    private static String cachedManufacturer;

    /**
     * Empty Build.MODEL becomes "unknown"; a model holding control or non-ASCII characters is
     * URL-encoded, while plain printable ASCII such as "Pixel 7" is returned unchanged.
     */
    public static String getDeviceModel() {
        if (!TextUtils.isEmpty(cachedModel)) {
            return cachedModel;
        }
        String model;
        if (TextUtils.isEmpty(Build.MODEL)) {
            model = "unknown";
        } else if (needsEncoding(Build.MODEL)) {
            model = urlEncode(Build.MODEL);
        } else {
            model = Build.MODEL;
        }
        return model;
    }

    /**
     * The fallback name also passes through the encoding check, which leaves it unchanged since it
     * is plain ASCII.
     */
    public static String getDeviceManufacturer() {
        if (!TextUtils.isEmpty(cachedManufacturer)) {
            return cachedManufacturer;
        }
        String manufacturer = Build.MANUFACTURER;
        if (TextUtils.isEmpty(manufacturer)) {
            manufacturer = "unknow manufacturer";
        }
        if (needsEncoding(manufacturer)) {
            manufacturer = urlEncode(manufacturer);
        }
        return manufacturer;
    }

    /**
     * UTF-8 form encoding, so a space becomes "+" and non-ASCII bytes become %XX; on any exception
     * a fixed placeholder string is returned instead.
     */
    private static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception ignored) {
            return "acme";
        }
    }

    /**
     * True when any character is a control code (0x00 to 0x1F), DEL (0x7F) or anything above
     * ASCII; for example a tab (0x09) or 'é' (0xE9) triggers encoding, while null or empty input
     * gives false.
     */
    private static boolean needsEncoding(String value) {
        if (!TextUtils.isEmpty(value)) {
            for (char c : value.toCharArray()) {
                if (c <= 0x1f || c >= 0x7F) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Set on the first call even when only the "unknownProcess" fallback was found, so that value
     * is returned for the rest of the process.
     */
    private static String cachedProcessName;

    /**
     * Looks up the own pid in ActivityManager's running processes first and falls back to reading
     * /proc/<pid>/cmdline when no match is found or the lookup throws.
     */
    private static String readProcessName(Context ctx) {
        String processName = "unknownProcess";
        int pid = android.os.Process.myPid();
        // Without a context or a valid pid neither source is tried and the fallback name is
        // returned.
        if (ctx == null || pid <= 0) {
            return processName;
        }
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            try {
                List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
                if (processes != null) {
                    ActivityManager.RunningAppProcessInfo info = null;
                    for (ActivityManager.RunningAppProcessInfo pi : processes) {
                        if (pi.pid == pid) {
                            info = pi;
                            break;
                        }
                    }
                    if (info != null) {
                        processName = info.processName;
                        return processName;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(new StringBuilder("/proc/").append(pid).append("/cmdline").toString());
            // Only the first 128 bytes are read, so longer command lines are cut at that length.
            byte[] buffer = new byte[128];
            int len = in.read(buffer);
            if (len > 0) {
                int i = 0;
                while (true) {
                    if (i < len) {
                        // cmdline separates arguments with NUL bytes, so the scan stops at the
                        // first NUL; bytes at or above 0x80 are negative as Java bytes and stop it
                        // too, e.g. "com.app\0--x" gives len 7 and the name "com.app".
                        if ((buffer[i] & 0xff) > 128 || buffer[i] <= 0) {
                            len = i;
                            break;
                        }
                        i++;
                    } else {
                        break;
                    }
                }
                // Decoded with the platform default charset, which is enough since only ASCII
                // bytes remain.
                processName = new String(buffer, 0, len);
            }
        } catch (Exception ignored) {
        } finally {
            closeQuietly(in);
        }
        return processName;
    }

    /**
     * No locking here; concurrent first calls may each read the name, and the last one written is
     * kept.
     */
    public static String getCurrentProcessName(Context context) {
        if (cachedProcessName != null) return cachedProcessName;
        cachedProcessName = readProcessName(context);
        return cachedProcessName;
    }

    private static String cachedMmuid;

    /**
     * Caches only a non-empty id, so an empty result from MData is asked for again on the next
     * call.
     */
    @SuppressLint("MissingPermission")
    public static String getMmuid(Context ctx) {
        if (!TextUtils.isEmpty(cachedMmuid)) {
            return cachedMmuid;
        }
        cachedMmuid = MData.getMmuid(ctx);
        return cachedMmuid;
    }

    /**
     * A non-blank strategy version code wins; otherwise the int versionCode from PackageManager is
     * used, and "unknown" if the own package cannot be found.
     */
    public static String getAppVersionCode(Context context, UserStrategy strategy) {
        if (strategy != null && strategy.getVersionCode()
                != null && !strategy.getVersionCode().trim().equals("")) {
            return strategy.getVersionCode();
        } else {
            PackageManager manager = context.getPackageManager();
            String versionCode = "unknown";
            try {
                PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
                versionCode = packageInfo.versionCode + "";
            } catch (PackageManager.NameNotFoundException e) {
                RifleLogger.logThrowable(e);
            }
            return versionCode;
        }
    }

    /**
     * Builds "name(code)", e.g. "1.2.0(120)"; each part comes from the strategy when non-blank and
     * otherwise from PackageInfo, and a part that is still null prints as "null".
     */
    public static String getAppVersion(Context context, UserStrategy strategy) {
        String versionName = strategy == null ? null : strategy.getVersionName();
        String versionCode = strategy == null ? null : strategy.getVersionCode();
        boolean emptyName = isNullOrBlank(versionName);
        boolean emptyCode = isNullOrBlank(versionCode);
        // PackageManager is only queried when at least one of the two values is missing.
        if (emptyName || emptyCode) {
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
                if (emptyName) {
                    versionName = packageInfo.versionName;
                }
                if (emptyCode) {
                    // From Android P the long version code is read; older releases only have the
                    // int field.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        versionCode = packageInfo.getLongVersionCode() + "";
                    } else {
                        versionCode = packageInfo.versionCode + "";
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                RifleLogger.logThrowable(e);
            }
        }
        StringBuilder builder = new StringBuilder();
        builder.append(versionName).append("(").append(versionCode).append(")");
        return builder.toString();
    }

    private static boolean isNullOrBlank(String text) {
        return text == null || text.trim().equals("");
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    private static String cachedCrashDir;

    /**
     * The context is only used on the first call; later calls return the cached absolute path of
     * the private directory.
     */
    public static String getCrashDir(Context context) {
        if (cachedCrashDir == null) {
            cachedCrashDir = context.getDir("crash_collector_", Context.MODE_PRIVATE).getAbsolutePath();
        }
        return cachedCrashDir;
    }

    /**
     * Replaces whitespace and \ / : * ? " < > | with underscores, e.g. "a b:c" becomes "a_b_c";
     * the pattern is compiled on every call.
     */
    public static final String sanitizeFileName(String name) {
        Pattern invalids = Pattern.compile("[\\s\\\\/:\\*\\?\\\"<>\\|]");
        Matcher matcher = invalids.matcher(name);
        return matcher.replaceAll("_");
    }

    public static void writeStringToFile(File file, String text) throws IOException {
        writeStringToFile(file, text, false);
    }

    /**
     * append chooses between adding to the file and truncating it; the text is written as UTF-8,
     * and an IOException is logged and rethrown after the stream is closed.
     */
    public static void writeStringToFile(File file, String text, boolean append) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, append);
            fos.write(text.getBytes(Charset.forName("UTF-8")));
        } catch (IOException ex) {
            RifleLogger.logThrowable(ex);
            throw ex;
        } finally {
            closeQuietly(fos);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        closeAll(closeable);
    }

    /**
     * A null array or null elements are skipped, and close errors are ignored so every remaining
     * closeable is still closed.
     */
    public static void closeAll(Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Copies src into dest in 2048-byte chunks and then deletes src; if the copy throws, src is
     * kept and dest may hold a partial copy, and a failed delete leaves both files in place
     * without any error.
     */
    public static void moveFile(File src, File dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[2048];
            int len = -1;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            //noinspection ResultOfMethodCallIgnored
            src.delete();
        } finally {
            closeAll(in, out);
        }
    }

    /**
     * Throws if GlobalState.rootPath is null, since a File cannot be built from a null path.
     */
    public static File getRootDir() {
        File root = new File(GlobalState.rootPath);
        if (!root.exists()) {
            //noinspection ResultOfMethodCallIgnored
            root.mkdirs();
        }
        return root;
    }

    public static File getCrashRootDir() {
        File crashRoot = new File(GlobalState.rootPath, "crash");
        if (!crashRoot.exists()) {
            //noinspection ResultOfMethodCallIgnored
            crashRoot.mkdirs();
        }
        return crashRoot;
    }

    /**
     * Type codes map to folders under the crash root: 1 java, 2 native, 3 exception, and any other
     * value to "other".
     */
    public static File getCrashTypeDir(int type) {
        String subDirName = "other";
        switch (type) {
            case 1:
                subDirName = "java";
                break;
            case 2:
                subDirName = "native";
                break;
            case 3:
                subDirName = "exception";
                break;
        }
        File dir = new File(getCrashRootDir(), subDirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Builds crash/<type>/<process>/<timestamp>, with the timestamp at one-second resolution and
     * its spaces and colons turned into underscores; mkdirs returns false when the folder already
     * exists, so a second crash of the same type in the same second gets null, and callers must
     * handle null.
     */
    public static File createCrashDir(int type) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        File dir = new File(getAppDir(getCrashTypeDir(type)), sanitizeFileName(format.format(new Date())));
        if (!dir.mkdirs()) {
            RifleLogger.logInfo("create crash root dir error");
            return null;
        }
        return dir;
    }

    /**
     * Each process of the app gets its own subfolder named after its sanitized process name, which
     * needs GlobalState.appContext to be set.
     */
    public static File getAppDir(File parent) {
        File dir = new File(parent, sanitizeFileName(getCurrentProcessName(GlobalState.appContext)));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Log files are split per process as logs/<process>.
     */
    public static File getLogsDir() {
        File logRoot = new File(getRootDir(), "logs");
        if (!logRoot.exists()) {
            logRoot.mkdirs();
        }
        return getAppDir(logRoot);
    }

    /**
     * Unlike the crash and log folders, the upload folder has no per-process subfolder, so all
     * processes share it.
     */
    public static File getUploadingDir() {
        File uploadRoot = new File(getRootDir(), "uploading");
        if (!uploadRoot.exists()) {
            uploadRoot.mkdirs();
        }
        return uploadRoot;
    }

    /**
     * Null or empty input gives ""; otherwise each digest byte becomes two lowercase hex digits,
     * zero-padded (0x0a gives "0a"), for 32 characters, and if MD5 is unavailable the input is
     * returned unchanged.
     */
    public static String md5(String content) {
        if (TextUtils.isEmpty(content)) return "";
        try {
            //获取md5摘要算法的 MessageDigest 对象
            MessageDigest digest = MessageDigest.getInstance("MD5");
            //使用指定的字节更新摘要
            digest.update(content.getBytes());
            //获取密文  (完成摘要计算)
            byte[] bytes = digest.digest();
            //将得到的字节数组变成 字符串 返回
            StringBuilder sb = new StringBuilder();
            // Bytes are hashed with the platform default charset from getBytes().
            for (int i = 0; i < bytes.length; i++) {
                int intVal = bytes[i] & 0xff;
                StringBuilder hex = new StringBuilder(Integer.toHexString(intVal));
                while (hex.length() < 2) {
                    hex.insert(0, "0");
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return content;
        }
    }

    /**
     * Depth-first: files are deleted, subfolders are emptied and then removed, and the folder
     * itself goes last since a directory is only deleted once empty; every failure is ignored, and
     * a plain file passed in is deleted directly because listFiles gives null for it.
     */
    public static void deleteRecursively(File dir) {
        if (dir == null) return;
        File[] list = dir.listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        dir.delete();
    }

    /**
     * True if any listed process has foreground importance, not only the entry for the calling
     * process; a null list or any exception gives false.
     */
    public static boolean isAppInForeground(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes == null) return false;
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        } catch (Exception e) {
            RifleLogger.logThrowable(e);
        }
        return false;
    }

    /**
     * Reads the asset rifle_config.json fully into memory, parses it as JSON and returns its
     * "mappingMD5" value, or "" when the key is absent; a missing asset or malformed JSON is
     * logged by both catch levels and also yields "".
     */
    public static String readMappingMd5(Context context) {
        AssetManager manager = context.getAssets();
        try {
            InputStream inputStream = manager.open("rifle_config.json");
            BufferedInputStream bufferedInputStream = null;
            ByteArrayOutputStream bos = null;
            try {
                bufferedInputStream = new BufferedInputStream(inputStream);
                bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024 * 4];
                int count;
                while ((count = bufferedInputStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, count);
                }
                // Decoded with the platform default charset.
                String allText = new String(bos.toByteArray());
                JSONObject rifleConfigJSON = new JSONObject(allText);
                return rifleConfigJSON.optString("mappingMD5");
            } catch (IOException ex) {
                RifleLogger.logThrowable(ex);
                throw ex;
            } catch (JSONException ex) {
                RifleLogger.logThrowable(ex);
                throw ex;
            } finally {
                // Closing the buffered wrapper also closes the asset stream it wraps.
                closeAll(bufferedInputStream, bos);
            }
        } catch (IOException ex) {
            RifleLogger.logThrowable(ex);
        } catch (JSONException ex) {
            RifleLogger.logThrowable(ex);
        }
        return "";
    }

    /**
     * Returns the percentage of free blocks, 0 to 100, or -1 on error. For example 25 free out of
     * 100 blocks gives 25.
     */
    public static int getInternalStorageLeft() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Multiplying by 100f makes the division floating point before the cast truncates,
                // e.g. 1 free of 3 blocks gives 33.3, returned as 33.
                return (int) (statFs.getAvailableBlocksLong() * 100f / statFs.getBlockCountLong());
            } else {
                return (int) (statFs.getAvailableBlocks() * 100f / statFs.getBlockCount());
            }
        } catch (Throwable e) {
            RifleLogger.logThrowable(e);
            return -1;
        }
    }

    /**
     * Same free-block percentage as the internal version, taken for the external storage
     * directory; any Throwable gives -1.
     */
    public static int getExternalStorageLeft() {
        try {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return (int) (statFs.getAvailableBlocksLong() * 100f / statFs.getBlockCountLong());
            } else {
                return (int) (statFs.getAvailableBlocks() * 100f / statFs.getBlockCount());
            }
        } catch (Throwable e) {
            RifleLogger.logThrowable(e);
            return -1;
        }
    }

    /**
     * Portrait maps to 2, and every other value, including landscape and undefined, maps to 1.
     */
    public static int getOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 1;
    }

    /**
     * Synchronized so the file is parsed by one thread and the cached value is published under the
     * lock; the MemTotal line of /proc/meminfo is converted to bytes, e.g. "8000000 kB" becomes
     * "8000000 KB" and then 8000000 × 1024 = 8192000000.
     */
    public static synchronized long getTotalMemory() {
        if (cachedTotalMemory == -1L) {
            long memTotal = 0L;
            String meminfo = readSystemFileValue(new File("/proc/meminfo"), "MemTotal");
            if (!TextUtils.isEmpty(meminfo)) {
                meminfo = meminfo.toUpperCase(Locale.US);
                try {
                    if (meminfo.endsWith("KB")) {
                        memTotal = parseMemorySize(meminfo, "KB", 1024);
                    } else if (meminfo.endsWith("MB")) {
                        memTotal = parseMemorySize(meminfo, "MB", 1048576);
                    } else if (meminfo.endsWith("GB")) {
                        memTotal = parseMemorySize(meminfo, "GB", 1073741824);
                    } else {
                        // An unknown unit leaves memTotal at 0, which is then cached.
                        RifleLogger.logInfo("Rifle", "Unexpected meminfo format while computing RAM: %s", meminfo);
                    }
                } catch (NumberFormatException e) {
                    RifleLogger.logInfo("Rifle", "Unexpected meminfo format while computing RAM: %s\n%s", meminfo, Log.getStackTraceString(e));
                }
            }
            cachedTotalMemory = memTotal;
        }
        return cachedTotalMemory;
    }

    /**
     * Each line is split at its first colon and the whitespace around it, so "MemTotal:
     * 8000000 kB" yields "8000000 kB" for key "MemTotal"; the key must match exactly, the first
     * matching line wins, and a missing file, absent key or read error gives null.
     */
    public static String readSystemFileValue(File file, String key) {
        String result = null;
        if (file.exists()) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader(file), 1024);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    String[] parts = Pattern.compile("\\s*:\\s*").split(line, 2);
                    if (parts.length > 1 && parts[0].equals(key)) {
                        result = parts[1];
                        break;
                    }
                }
            } catch (Exception e) {
                RifleLogger.logThrowable(e);
            } finally {
                closeQuietly(bufferedReader, "Failed to close system file reader.");
            }
        }
        return result;
    }

    /**
     * Close errors are logged rather than thrown.
     */
    public static void closeQuietly(Closeable closeable, String errorMessage) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                RifleLogger.logThrowable(e);
            }
        }
    }

    /**
     * Splits on the unit and parses the number before it; the int multiplier is widened to long,
     * so "16 GB" gives 16 × 1073741824 = 17179869184 without overflow, and a non-numeric prefix
     * throws NumberFormatException to the caller.
     */
    static long parseMemorySize(String memString, String type, int multiplier) {
        String[] parts = memString.split(type);
        long result = Long.parseLong(parts[0].trim());
        return result * multiplier;
    }

    /**
     * Returns the available memory reported by ActivityManager in bytes, or -1 if the query
     * throws.
     */
    public static long getAvailableMemory(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            return memoryInfo.availMem;
        } catch (Throwable e) {
            RifleLogger.logThrowable(e);
            return -1;
        }
    }

    /**
     * 获取当前页面名称
     */
    public static String getCurrentPageName() {
        // When the tracker holds no current page, a fixed placeholder name is returned instead of
        // null.
        String name = PageTracker.getInstance().getCurrentPage();
        if (name == null) {
            name = "DO_NOT_EXIT_ACTIVITY";
        }
        return name;
    }

    /**
     * Keys are weak, so an activity's entry can be collected once the activity is no longer
     * referenced; first holds the simple-mode name and second the full-mode name.
     */
    private static Map<Activity, ValuePair<String, String>> pageNameCache;

    /**
     * 获取页面名称
     *
     * @param activity   page
     * @param simpleName 是否使用简单类名
     * @return 页面名称/类名
     */
    public static String getPageName(Activity activity, boolean simpleName) {
        // The provider's alias is preferred; in simple mode an empty alias falls back to the
        // simple class name, and in full mode an empty alias or one equal to the simple name
        // becomes the full class name, e.g. com.x.MainActivity with no provider gives
        // "MainActivity" and "com.x.MainActivity", while an alias "Home" gives "Home" in both
        // modes.
        ValuePair<String, String> pair = null;
        // On the very first call the map is only created, and the lookup is skipped because it
        // cannot hold anything yet.
        if (pageNameCache == null) {
            pageNameCache = new WeakHashMap<>();
        } else {
            pair = pageNameCache.get(activity);
            if (pair != null) {
                if (simpleName && pair.first != null) return pair.first;
                if (!simpleName && pair.second != null) return pair.second;
            }
        }
        String alias = null;
        UserStrategy strategy = GlobalState.userStrategy;
        if (strategy != null && strategy.getPageNameProvider() != null) {
            alias = strategy.getPageNameProvider().getPageName(activity);
        }
        Class cls = activity.getClass();
        String simple = cls.getSimpleName();
        String full = cls.getName();
        String result;
        if (!simpleName) {
            if (TextUtils.isEmpty(alias) || simple.equals(alias)) {
                alias = full;
            }
            result = alias;
        } else {
            if (TextUtils.isEmpty(alias)) {
                alias = simple;
            }
            result = alias;
        }
        // An existing pair is reused so the name cached for the other mode is kept.
        if (pair == null) {
            pair = new ValuePair<>();
        }
        if (simpleName) {
            pair.first = result;
        } else {
            pair.second = result;
        }
        pageNameCache.put(activity, pair);
        return result;
    }

}
