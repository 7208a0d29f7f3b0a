package com.mm.rifle.log;

/**
 * One breadcrumb line kept by LogWriter until it is written to a log file.
 */
public class LogRecord {
    private final String content;
    private final String level;
    private final long time;

    /**
     * All fields are final, so a record can be handed between threads once it is built.
     */
    public LogRecord(String content, String level, long time) {
        this.content = content;
        this.level = level;
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public String getLevel() {
        return level;
    }

    public long getTime() {
        return time;
    }
}
