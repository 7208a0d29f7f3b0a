/*
 * Lists the languages a reported exception can come from, each tied to a fixed integer code.
 * valueOf(int) maps codes 1 to 4 back to their constants and sends every other code to OTHER.
 */
package com.mm.rifle.exception;

/**
 * 异常的类型
 */
public enum RifleExceptionType {
    JAVA(1),
    C_SHARP(2),
    JS(3),
    LUA(4),
    OTHER(5),
    ;
    private final int value;

    RifleExceptionType(final int newValue) {
        value = newValue;
    }

    public int value() {
        return value;
    }

    /**
     * Overloads the enum's built-in valueOf(String); e.g. 0, 5 and 9 all give OTHER.
     */
    public static RifleExceptionType valueOf(int id) {
        switch (id) {
            case 1:
                return JAVA;
            case 2:
                return C_SHARP;
            case 3:
                return JS;
            case 4:
                return LUA;
            default:
                return OTHER;
        }
    }
}
