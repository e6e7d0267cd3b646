package com.sysavio.workflow.webservice.filesubsystem.util;

import com.sysavio.workflow.message.WorkflowMessage;

import java.util.Collection;
import java.util.Iterator;

/**
 * @class Util
 * @description
 * 		Util class to provide some help methods to get/validate parameter value and change string value format for message handlers.
 */
public class Util {

    private static final String ZERO = "0";

	/**
     * Gets trimmed String value from workflow message.
     * 
     * @param message
     *            workflow message to get value from.
     * @param paramName
     *            paramName to get value from.
     * @return String value with trimming.
     */
	public static String getStringValueTrimmed(WorkflowMessage message,
			String paramName) {
        String value = (message.getPayload() != null ? message
                .getValue(paramName) : null);

        if (value == null) {
            return null;
        }

        value = value.trim();

        if (value.length() == 0) {
            return null;
        }

        return value;
    }
    
    /**
     * Converts a string value to Long object. Returns null if the value is missing.
     * 
     * @return Long object.
     */
    public static Long getLongValue(WorkflowMessage message,
			String paramName) {
        String value = getStringValueTrimmed(message, paramName);
        return (value != null ? Long.valueOf(value) : null);
    }

    /**
     * Converts a string value to boolean. Returns false if missing or cannot be parsed.
     * 
     * @return boolean.
     */
    public static boolean getBooleanValue(WorkflowMessage message,
			String paramName) {
        String value = getStringValueTrimmed(message, paramName);
        return (value != null && Boolean.parseBoolean(value));
    }
    
    /**
     * Change a null value to zero (returns "0" if input is null).
     * 
     * @param input
     *            input Long value.
     * @return String value that cannot be null.
     */
    public static String convertNullToZero(Long input) {
        return (input == null ? ZERO : String.valueOf(input));
    }

    /**
     * Change zero or less than zero value to null (returns null if contains zero/less-than-zero).
     * 
     * @param input
     *            input Long value.
     * @return Long value, or null if input is null, zero or negative.
     */
    public static Long convertZeroOrLessToNull(Long input) {
        return (input == null || input < 1 ? null : input);
    }
    
    /**
     * Checks presence of arguments(paramNames) in a workflow message.
     * 
     * @param message
     *            workflow message to check for arguments presence.
     * @param paramNames
     *            argument names to check the existence.
     */
    public static void validateRequired(WorkflowMessage message,
			final String... paramNames) {
        if (paramNames != null) {
            for (String paramName : paramNames) {
                String paramValue = getStringValueTrimmed(message, paramName);
                if (paramValue == null) {
                    throw new RuntimeException("Parameter " + paramName
                            + " is not found or does not have value");
                }
            }
        }
    }
    
	public static String getCommaSeparatedList(Collection<?> errors) {
        StringBuffer buffer = new StringBuffer();
        if (errors != null) {
            Iterator<?> it = errors.iterator();
            boolean first = true;
            while (it.hasNext()) {
                Object object = it.next();
                if (first) {
                    first = false;
                } else {
                    buffer.append(", ");
                }
                buffer.append(object.toString());
            }
        }
        return buffer.toString();
    }
}
