package com.sysavio.workflow.message.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Class checks used when values of messages and searches are compared.
 */
public final class ClassUtils {

    private static final Set<Class<?>> PRIMITIVE_WRAPPERS = new HashSet<Class<?>>(Arrays.<Class<?>>asList(
            Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class, Float.class,
            Double.class));

    private ClassUtils() {
    }

    /**
     * Returns true when the value is a boxed primitive, such as an Integer or
     * a Boolean.
     */
    public static boolean isPrimitiveType(Object value) {
        return value != null && PRIMITIVE_WRAPPERS.contains(value.getClass());
    }
}
