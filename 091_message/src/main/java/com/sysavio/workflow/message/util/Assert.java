package com.sysavio.workflow.message.util;

import com.sysavio.workflow.message.producer.ComponentType;

/**
 * A simple class for validating method parameters.
 * 
 */
@SuppressWarnings("UtilityClass")
public class Assert {

    // private constructor, prevent instantiation
    private Assert() {
    }

    /**
     * Throws IllegalArgumentException with errorMsg when type is null; otherwise returns without
     * effect.
     */
    public static void notNull(ComponentType type, String errorMsg) {
        if (type == null) {
            throw new IllegalArgumentException(errorMsg);
        }
    }

}
