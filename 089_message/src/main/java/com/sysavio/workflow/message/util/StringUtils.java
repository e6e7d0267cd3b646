package com.sysavio.workflow.message.util;

/**
 * String checks used by the message classes.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Returns true for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }
}
