/*
 * Reads typed settings from a key/value source and converts raw strings into numbers, booleans and
 * lists. The two build factories adapt a ResourceBundle or a Properties object to the one-method
 * IConfigurationResource. Most instance getters fetch the raw string through getValue, which
 * enforces a non-blank value only when ignoreEmptyValue has been set to false. The static
 * converters turn blank or malformed input into the caller's default, while the single-argument
 * getters throw IllegalArgumentException instead. The list converters strip one outer bracket and
 * split the rest on commas.
 */
package com.sysavio.workflow.core.util;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.Assert;

public class Configuration {

    /**
     * Both build variants return null for an absent key, so the converters see null the same way
     * they see a blank value.
     */
    interface IConfigurationResource {
        String getString(String key);
    }

    private IConfigurationResource resource;

    /**
     * When true (the default), missing or blank values pass straight to the converters. When
     * false, getValue rejects them with IllegalArgumentException from Spring's Assert.
     */
    private boolean ignoreEmptyValue = true;

    protected Configuration(IConfigurationResource res) {
        this.resource = res;
    }

    /**
     * Returns this, so it can be chained, as in build(props).ignoreEmptyValue(false). It mutates
     * the instance, which affects every later call on it.
     */
    public Configuration ignoreEmptyValue(boolean asIgnoreEmptyValue) {
        this.ignoreEmptyValue = asIgnoreEmptyValue;
        return this;
    }

    public static Configuration build(final ResourceBundle bundle) {
        Assert.notNull(bundle);
        return new Configuration(new IConfigurationResource() {
            public String getString(String key) {
                // An absent key yields null, as in the Properties variant.
                return bundle.containsKey(key) ? bundle.getString(key) : null;
            }
        });
    }

    public static Configuration build(final Properties properties) {
        Assert.notNull(properties);
        return new Configuration(new IConfigurationResource() {
            public String getString(String key) {
                // Properties.getProperty also looks in the defaults table and returns null only
                // when neither table holds the key.
                return properties.getProperty(key);
            }
        });
    }

    /**
     * The value is trimmed before parsing, so " 42 " gives 42, while "4.2" or "x" gives
     * defaultValue.
     */
    public static int toInteger(String value, int defaultValue) {
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(StringUtils.trimToEmpty(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A Number is truncated by intValue(), so 3.9 gives 3. A String is parsed without trimming, so
     * " 7" falls back to defaultValue. Any other type also yields defaultValue.
     */
    public static int toInteger(Object value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }

        int res = defaultValue;
        if (value instanceof Number) {
            res = ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                res = Integer.parseInt("" + value);
            } catch (NumberFormatException e) {
                // because it is not a number so it will be default value
            }
        }

        return res;
    }

    public static long toLong(String value, long defaultValue) {
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }

        try {
            return Long.parseLong(StringUtils.trimToEmpty(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Items are not trimmed and String.split drops trailing empty pieces, so "[a, b]" gives ["a",
     * " b"] and "a,," gives ["a"]. Blank input yields a new mutable list, while the long and
     * integer variants below return an immutable empty list.
     */
    public static List<String> toStringList(String value) {
        if (StringUtils.isBlank(value)) {
            return Lists.newArrayList();
        }

        List<String> result = Lists.newArrayList();
        String valueString = extractValue(value);
        if (valueString.length() > 0) {
            String[] mapValueArray = valueString.split(",");
            result.addAll(Lists.newArrayList(mapValueArray));
        }

        return result;
    }

    /**
     * Each piece goes through toLong(String), which trims it and maps a malformed piece to 0. For
     * example, "(1, x, 3)" gives [1, 0, 3].
     */
    public static List<Long> toLongList(String value) {
        if (StringUtils.isBlank(value)) {
            return Collections.emptyList();
        }

        List<Long> result = Lists.newArrayList();
        String valueString = extractValue(value);
        if (valueString.length() > 0) {
            String[] valueArray = valueString.split(",");
            for (String v : valueArray) {
                result.add(toLong(v, 0));
            }
        }

        return result;
    }

    /**
     * Follows the same steps as toLongList with int parsing, so "[4,,5]" gives [4, 0, 5], because
     * the empty middle piece becomes 0.
     */
    public static List<Integer> toIntegerList(String value) {
        if (StringUtils.isBlank(value)) {
            return Collections.emptyList();
        }

        List<Integer> result = Lists.newArrayList();
        String valueString = extractValue(value);
        if (valueString.length() > 0) {
            String[] valueArray = valueString.split(",");
            for (String v : valueArray) {
                result.add(toInteger(v, 0));
            }
        }

        return result;
    }

    /**
     * Removes at most one leading and one trailing bracket, and the two need not match, so "{1,2]"
     * gives "1,2" and "[[1]]" gives "[1]". The value is not trimmed first, so in " [1]" the "["
     * stays.
     */
    private static String extractValue(String value) {
        String[] leftBrackets = { "[", "{", "(" };
        String[] rightBrackets = { "]", "}", ")" };

        String cleanValue = value;
        for (String leftBracket : leftBrackets) {
            if (cleanValue.startsWith(leftBracket)) {
                cleanValue = StringUtils.removeStart(cleanValue, leftBracket);
                break;
            }
        }

        for (String rightBracket : rightBrackets) {
            if (cleanValue.endsWith(rightBracket)) {
                cleanValue = StringUtils.removeEnd(cleanValue, rightBracket);
                break;
            }
        }

        return cleanValue;
    }

    /**
     * A String goes through toLong(String), which trims it; a Number is truncated by longValue().
     * Any other type returns defaultValue.
     */
    public static long toLong(Object value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }

        long newValue = defaultValue;
        if (value instanceof String) {
            newValue = toLong("" + value, defaultValue);
        }

        if (value instanceof Number) {
            newValue = ((Number) value).longValue();
        }

        return newValue;
    }

    public int getInteger(String key, int defaultValue) {
        return toInteger(getValue(key), defaultValue);
    }

    /**
     * A missing key trims to "", which fails to parse and becomes IllegalArgumentException whose
     * message contains the key and the raw value.
     */
    public int getInteger(String key) {
        String value = getValue(key);
        try {
            return Integer.parseInt(StringUtils.trimToEmpty(value));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(invalidDataFormatMessage(key,
                    value));
        }
    }

    private String invalidDataFormatMessage(String key, String value) {
        return "The value of the key [" + key + "] is invalid : " + value;
    }

    public long getLong(String key) {
        String value = getValue(key);
        try {
            return Long.parseLong(StringUtils.trimToEmpty(value));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(invalidDataFormatMessage(key,
                    value));
        }
    }

    /**
     * The value is trimmed before parsing, so the error message shows the trimmed text, not the
     * raw value.
     */
    public double getDouble(String key) {
        String value = StringUtils.trimToEmpty(getValue(key));
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(invalidDataFormatMessage(key,
                    value));
        }
    }

    /**
     * Boolean.parseBoolean does not throw, so any value other than "true" (case-insensitive),
     * including a missing key, yields false.
     */
    public boolean getBoolean(String key) {
        String value = getValue(key);
        try {
            return Boolean.parseBoolean(StringUtils.trimToEmpty(value));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(invalidDataFormatMessage(key,
                    value));
        }
    }

    /**
     * Reads the resource directly instead of through getValue, so ignoreEmptyValue(false) does not
     * reject a blank value here; it simply gives an empty list.
     */
    public List<String> getStringList(String key) {
        return toStringList(this.resource.getString(key));
    }

    public long getLong(String key, long defaultValue) {
        return toLong(getValue(key), defaultValue);
    }

    public String getString(String key) {
        return getValue(key);
    }

    /**
     * Every typed instance getter except getStringList passes through here, so the blank check
     * applies to all of them.
     */
    private String getValue(String key) {
        String value = this.resource.getString(key);
        if (!ignoreEmptyValue) {
            Assert.isTrue(
                    StringUtils.isNotBlank(value),
                    "The value of the key [" + key
                            + "] cannot be null or empty");
        }

        return value;
    }

    /**
     * A non-blank value other than "true" (case-insensitive) returns false, not defaultValue; for
     * example, "yes" gives false.
     */
    public static boolean toBoolean(String value, boolean defaultValue) {
        if (StringUtils.isBlank(value))
            return defaultValue;

        try {
            return Boolean.valueOf(StringUtils.trimToEmpty(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Converts the object with toString(), so Boolean.TRUE gives true and the integer 1 gives
     * false.
     */
    public static boolean toBoolean(Object value, boolean defaultValue) {
        if (value == null)
            return defaultValue;
        return toBoolean(value.toString(), defaultValue);
    }

    /**
     * Returns a boxed Double, so a null defaultValue is passed through unchanged for blank or
     * malformed input.
     */
    public static Double toDouble(String value, Double defaultValue) {
        if (StringUtils.isBlank(value))
            return defaultValue;

        try {
            return Double.valueOf(StringUtils.trimToEmpty(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Splits on commas or semicolons, trims each slice, skips empty slices and removes every "["
     * and "]". For example, "[1; 2,,3]" gives [1, 2, 3]. One malformed slice, as in "1,a", makes
     * the whole call return defaultValue.
     */
    public static List<Integer> toIntList(String value,
            List<Integer> defaultValue) {
        if (StringUtils.isBlank(value))
            return defaultValue;
        List<Integer> intSet = Lists.newArrayList();
        Iterable<String> results = Splitter.onPattern("[,;]").trimResults()
                .omitEmptyStrings().split(value);

        for (String slice : results)
            try {
                String cleanValue = StringUtils.remove(slice, "[");
                cleanValue = StringUtils.remove(cleanValue, "]");
                int intValue = Integer.parseInt(StringUtils
                        .trimToEmpty(cleanValue));
                intSet.add(intValue);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        return intSet;
    }

    /**
     * Parses the value as an int through toInteger, so "1" gives 1 and "true" gives defaultValue.
     */
    public int getBoolean(String key, int defaultValue) {
        return toInteger(getValue(key), defaultValue);
    }

    /**
     * Convert a Date to Time Stamp String. Millisecond from 1970,1,1 to Date
     */
    public static String dateToTimeStamp(Date srcDate) {
        // A null date yields null instead of a string; new Date(0) yields "0".
        if (srcDate == null) {
            return null;
        }
        long timeStamp = srcDate.getTime();
        return Long.toString(timeStamp);
    }
}
