/*
 * Defines the placeholder syntax used in command templates: the builders produce "$n", "$n-i" and
 * "$n-o", and the pattern recognises them.
 */
package com.sysavio.workflow.webservice.common.util;

import java.util.regex.Pattern;

public final class CommonProcessUtil {
    private CommonProcessUtil() { }

    /**
     * For "$12-o", argIndex captures "12" and fileType "o"; for a bare "$3", isIO is null.
     */
    public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$(?<argIndex>\\d+)(?<isIO>-(?<fileType>[io]))*");

    public static String constructNormalPlaceholder(int index) {
        return new StringBuilder("$").append(index).toString();
    }

    public static String constructInputPlaceholder(int index) {
        return new StringBuilder("$").append(index).append("-i").toString();
    }

    public static String constructOutputPlaceholder(int index) {
        return new StringBuilder("$").append(index).append("-o").toString();
    }
}
