package com.ericsson.neptune.es;

import java.util.Properties;

/**
 * Typed reads of settings, with a default for a missing or blank value.
 */
public final class PropsUtil {

    private PropsUtil() {
        // static helpers only
    }

    /**
     * @return the trimmed value, or the default when the key is missing or blank
     */
    public static String readString(Properties props, String key, String defaultValue) {
        String value = props.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        return value.trim();
    }

    /**
     * @return the value as a number above zero, or the default when the key is missing or blank
     * @throws IllegalArgumentException if the value is not a number above zero
     */
    public static int readPositiveInt(Properties props, String key, int defaultValue) {
        String value = readString(props, key, null);
        if (value == null) {
            return defaultValue;
        }
        int number;
        try {
            number = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(key + " is not a number: " + value, e);
        }
        if (number <= 0) {
            throw new IllegalArgumentException(key + " must be above zero: " + value);
        }
        return number;
    }
}
