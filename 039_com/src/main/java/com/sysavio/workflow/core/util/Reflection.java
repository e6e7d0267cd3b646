package com.sysavio.workflow.core.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective access to members that the libraries do not open: protected fields set without a
 * setter, and methods of a type known only by name.
 */
public final class Reflection {

  private Reflection() {

  }

  /**
   * Sets the field of the given name, declared by the target's class or one of its superclasses,
   * whatever its visibility.
   */
  public static void reflectSetProtectedFieldValue(Object value, Object target, String fieldName) {
    Field field = findField(target.getClass(), fieldName);
    try {
      field.setAccessible(true);
      field.set(target, value);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException("Cannot set field " + fieldName + " of " + target.getClass().getName(), e);
    }
  }

  /**
   * Calls the public no-argument method of the type named className on the target, and returns
   * what it returns. The type is loaded by name, so code that calls this compiles and loads
   * where that type is absent.
   */
  public static Object readCall(Object target, String className, String methodName) {
    try {
      Class<?> type = Class.forName(className, true, target.getClass().getClassLoader());
      Method method = type.getMethod(methodName);
      return method.invoke(target);
    } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
      throw new IllegalStateException("Cannot call " + className + "." + methodName, e);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(className + "." + methodName + " failed", e.getCause());
    }
  }

  private static Field findField(Class<?> type, String fieldName) {
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
      try {
        return current.getDeclaredField(fieldName);
      } catch (NoSuchFieldException e) {
        // Look in the superclass.
      }
    }
    throw new IllegalArgumentException("No field " + fieldName + " in " + type.getName());
  }
}
