/*
 * Static checks on variable values that throw JbpmException with the given message when a value is
 * too long, empty, of a rejected type, or an empty list.
 */
package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.Datatype;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jbpm.JbpmException;

public class Validator {

    private static final String EMPTY_LIST = "[]";
    /**
     * A quoted empty string, the two characters "", which counts as empty.
     */
    private static final String EMPTY_STRING = "\"\"";

    public static final int MAX_STRING_LENGTH = 4000;

    public static void notHugeString(Object value, String errorMessage) {

        // Only Strings are measured, and exactly 4000 characters already counts as too long.
        // Example: a 3999-character String passes and a 4000-character one throws.
        boolean hugeString = value instanceof String && Objects.toString(value, "").length() >= MAX_STRING_LENGTH;

        if (hugeString) {
            throw new JbpmException(errorMessage 
                    + " exceeds max length (" + MAX_STRING_LENGTH + ")");
        }
    }
    
    public static void notEmptyValue(String value, String errorMessage) {
        
        // Rejects null, empty or whitespace-only text as well as the quoted empty string.
        if (StringUtils.isBlank(value) || EMPTY_STRING.equals(value)) {
            throw new JbpmException(errorMessage);
        }
    }

    public static void notType(String errorMessage, Object value, Class<?>... notSupportedTypes) {

        if (value == null) {
            return;
        }

        // A null or empty type array, or a null first type, turns the check off.
        if (notSupportedTypes == null || notSupportedTypes.length < 1 || notSupportedTypes[0] == null)
            return;

        for (Class<?> type : notSupportedTypes) {
            if (type.isInstance(value))
                throw new JbpmException("Variable " + errorMessage + " uses unsupported data type - "
                        + value.getClass().getName());
        }

    }

    public static void notEmptyList(String value, Datatype vartype, String errorMessage) {

        // Blank text is rejected only for the LIST type, but "[]" after trimming is rejected for
        // any type. StringUtils.trim(null) returns null, so a null value passes for other types.
        if ((vartype == Datatype.LIST && StringUtils.isBlank(value))
                || (EMPTY_LIST).equals(StringUtils.trim(value))) {
            throw new JbpmException(errorMessage);
        }

    }
}
