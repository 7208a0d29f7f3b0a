/*
 * Buffers log lines in memory and writes them in batches to numbered files in the logs directory.
 * addLog queues a timestamped record under a lock and schedules a background flush each time the
 * queue size reaches a multiple of 100. flushLogsSync drains the queue into one formatted text
 * block and writes it as a new file. writeLogFile then deletes the oldest file once there are too
 * many. saveLocker keeps flushes and saveLogToFile from running at the same time.
 */
package com.mm.rifle;

import android.os.Build;
import android.text.TextUtils;

import com.mm.rifle.log.LogRecord;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 日志写入文件
 */
class LogWriter {

    /**
     * Guarded by lock. drainLogText swaps the contents out, so formatting and file I/O run without
     * holding the lock.
     */
    private List<LogRecord> pendingLogs = new LinkedList<>();
    private Lock lock = new ReentrantLock();

    private final Object saveLocker;

    LogWriter() {
        saveLocker = "saveLocker";
    }

    /**
     * Sequence number at the start of each line. It is not reset between flushes, so numbering
     * continues across files.
     */
    private long logCount = 0;

    /**
     * 最新写入的日志算法
     * @param logLevel
     * @param logContent
     */
    public void addLog(String logLevel, String logContent) {
        if (TextUtils.isEmpty(logContent)) {
            return;
        }

        try {
            lock.lock();

            pendingLogs.add(
                    new LogRecord(logContent, logLevel, System.currentTimeMillis()));

            // Example: the 100th queued record schedules a flush. If that flush has not drained
            // the queue before the 200th record arrives, a second flush is scheduled.
            if (pendingLogs.size() % 100 == 0) {
                TaskExecutor.execute(new LogSaveTask());
            }

        } finally {
            lock.unlock();
        }
    }


    /**
     * 取出所有log
     *
     * @return
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private String drainLogText() {
        List<LogRecord> logs;
        try {
            lock.lock();

            // copy logs
            logs = new ArrayList<>(pendingLogs);
            // clean up
            pendingLogs.clear();
        } finally {
            lock.unlock();
        }

        // format
        StringBuilder builder = new StringBuilder();
        for (LogRecord record : logs) {
            String logContent = record.getContent();
            byte[] contentBytes;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                contentBytes = logContent.getBytes(StandardCharsets.UTF_8);
            } else {
                contentBytes = logContent.getBytes(Charset.forName("UTF-8"));
            }
            // Content longer than 2048 UTF-8 bytes keeps only its first 2048 bytes, decoded back
            // with the platform default charset.
            if (contentBytes.length > 2048) {
                RifleLogger.logInfo("log split");
                logContent = new String(contentBytes, 0, 2048);
            }

            // Each newline becomes a backslash followed by n, so every record stays on one line.
            // The replacement string is regex-escaped, which is why it has four backslashes.
            logContent = logContent.replaceAll("\n", "\\\\n");

            // Each line has the form count|time|level|content; the first record written starts
            // with 0| followed by its time in ms.
            builder.append(logCount).append("|");
            builder.append(record.getTime()).append("|");
            builder.append(record.getLevel()).append("|");
            builder.append(logContent.trim());

            builder.append("\n");

            logCount++;
        }

        return builder.toString();
    }

    private class LogSaveTask implements Runnable {
        @Override
        public void run() {
            flushLogsSync();
        }
    }

    /**
     * 同步写入文件
     */
    public void flushLogsSync() {
        RifleLogger.logInfo("saveLog2FileSync, count: %d", logCount);

        // Held so that two flushes, or a flush and saveLogToFile, never pick file indexes at the
        // same time.
        synchronized (saveLocker) {
            writeLogFile(5, drainLogText());
        }
    }


    public void saveLogToFile(File targetFile) {

        // flushLogsSync takes the same monitor again, which does not block because Java monitors
        // are reentrant. After the final flush, the whole logs directory, files included, is
        // renamed to targetFile.
        synchronized (saveLocker) {

            // flush
            flushLogsSync();

            RifleLogger.logInfo("saveLog2File");

            // rename
            RifleUtils.getLogsDir().renameTo(targetFile);
        }
    }


    /**
     * 以log_{index}.txt命名
     * 文件数量超过maxCount(默认5个)则淘汰掉最旧的日志文件
     *
     * @param maxCount  最大日志文件数)
     * @param logContent 要写入的日志
     */
    public static void writeLogFile(int maxCount, String logContent){
        // Blank text writes no file, so an empty flush leaves the file count unchanged.
        if (logContent == null || "".equals(logContent.trim())) {
            return;
        }

        File logFolder = RifleUtils.getLogsDir();
        int logFileCount = 0;
        int maxLogFileIndex = 0;
        int minLogFileIndex = 0;
        File minLogFile = null;

        // Accepts names containing "log_" and ".txt" with an integer between them; other files are
        // ignored and never deleted.
        File[] files = logFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name == null) {
                    return false;
                }
                int startIndex = name.indexOf("log_");
                int endIndex = name.indexOf(".txt");
                if (startIndex != -1 && endIndex != -1) {
                    try {
                        int size = "log_".length();
                        String indexStr = name.substring(startIndex + size, endIndex);
                        Integer.parseInt(indexStr);
                        return true;
                    } catch (Exception e) {
                        RifleLogger.logThrowable(e);
                    }
                }
                return false;
            }
        });

        if (files != null && files.length != 0) {
            // 最大序号
            logFileCount = files.length;

            for (File file : files) {
                String fileName = file.getName();
                String indexStr = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));
                try {
                    int fileIndex = Integer.parseInt(indexStr);
                    maxLogFileIndex = Math.max(maxLogFileIndex, fileIndex);
                    if (minLogFile == null || fileIndex < minLogFileIndex) {
                        minLogFile = file;
                        minLogFileIndex = fileIndex;
                    }
                } catch (Exception e) {
                    RifleLogger.logThrowable(e);
                }
            }

        }
        // 获取当前日志写入文件
        File mainLogFile = new File(logFolder, "log_" + (++maxLogFileIndex) + ".txt");
        // The new file takes the next index after the highest one found. With log_3.txt to
        // log_7.txt present it is log_8.txt; with none it is log_1.txt.
        try {
            RifleUtils.writeStringToFile(mainLogFile, logContent, true);
        } catch (IOException e) {
            RifleLogger.logThrowable(e);
        }
        // 如果当前出现日志文件超过最大指定文件数maxCount（默认为5），则淘汰掉最旧的日志文件
        if (minLogFile != null && logFileCount >= maxCount) {
            // logFileCount counts the files that existed before this write. With maxCount 5 and
            // log_3.txt to log_7.txt, log_3.txt is deleted after log_8.txt is written, leaving
            // five files.
            minLogFile.delete();
        }

    }
}
