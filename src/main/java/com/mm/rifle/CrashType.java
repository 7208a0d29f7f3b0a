/*
 * Maps crash kinds to the int codes 1 and 2 and to the strings "java" and "native". parse and
 * toString invert each other, and any other int, string or null falls to UNKNOWN (-1, "unknown").
 */
package com.mm.rifle;

public enum CrashType {
    JAVA(1),
    NATIVE(2),
    UNKNOWN(-1);
    private static String JAVA_STR = "java";
    private static String NATIVE_STR = "native";
    private static String UNKNOWN_STR = "unknown";

    private final int value;

    private CrashType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }

    public static CrashType parse(int value)
    {
        switch (value) {
            case 1:
                return JAVA;
            case 2:
                return NATIVE;
        }
        return UNKNOWN;
    }

    /**
     * Matching is case-sensitive, so "Java" parses to UNKNOWN.
     */
    public static CrashType parse(String value)
    {
        if (JAVA_STR.equals(value)) {
            return JAVA;
        }
        if (NATIVE_STR.equals(value)) {
            return NATIVE;
        }
        return UNKNOWN;
    }

    @Override
    public String toString()
    {
        switch (this.value) {
            case 1:
                return JAVA_STR;
            case 2:
                return NATIVE_STR;
        }
        return UNKNOWN_STR;
    }
}
