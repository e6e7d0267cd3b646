package com.ericsson.cms.neptune.cluster.util;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * {@link Properties} with typed reads.
 */
public class AdvancedProperties extends Properties {

    private static final long serialVersionUID = 4020736413356930941L;

    /**
     * @return the value of the key as an int, or the default when the key is missing or blank
     * @throws IllegalArgumentException if the value is not a number
     */
    public int getInt(String key, int defaultValue) {
        String value = getProperty(key);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Property " + key + " is not a number: " + value, e);
        }
    }
}
