/*
 * Validation helpers for workflow variables, lists and list expressions. Each check returns
 * quietly when the input passes and throws when it fails. Most throw JbpmException, while the
 * element, range and expression checks throw IllegalArgumentException or
 * IndexOutOfBoundsException.
 */
package com.sysavio.workflow.core.util;

import com.sysavio.workflow.core.Datatype;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jbpm.JbpmException;

public class VariableValidator {
  public static final String EMPTY_STRING = "\"\"";
  private static final String EMPTY_LIST = "[]";
  private static final int MAX_STRING_LENGTH = 4000;

  /**
   * Only String values are measured. Any other type passes, however long its text would be.
   */
  public static void notHugeString(Object value, String name) {
    boolean flag = (value instanceof String) && Objects.toString(value, StringUtils.EMPTY).length() > MAX_STRING_LENGTH;
    if (flag) {
      throw new JbpmException(name + " exceeds max length (" + MAX_STRING_LENGTH + ")");
    }
  }

  public static void notEmptyValue(final String value, final String message) {
    if (StringUtils.isBlank(value)) {
      throw new JbpmException(message);
    }
  }

  /**
   * Rejects only "". Null and whitespace-only strings pass, unlike notEmptyValue.
   */
  public static void notEmptyString(final String value, final String message) {
    if (value != null && value.length() == 0) {
      throw new JbpmException(message);
    }
  }

  /**
   * A null value, or a type list that is null, empty or starts with null, skips the check.
   * Otherwise the variable is rejected as soon as the value is an instance of any listed type,
   * including subclasses.
   */
  public static void notType(String name, Object value, final Class<?>... notSupportedTypes) {
    if (value == null) {
      return;
    }
    if (notSupportedTypes == null || notSupportedTypes.length < 1 || notSupportedTypes[0] == null) {
      return;
    }

    for (final Class<?> b : notSupportedTypes) {
      if (b.isInstance(value)) {
        throw new JbpmException("Variable " + name + " uses unsupported data type - " + value.getClass().getName());
      }
    }
  }

  /**
   * Because && binds tighter than ||, this throws for a blank value when datatype is LIST. It also
   * throws for a value that trims to "[]" whatever the datatype is.
   */
  public static void notEmptyList(final String initialValue, Datatype datatype, final String message) {
    if (datatype == Datatype.LIST && StringUtils.isBlank(initialValue) || EMPTY_LIST.equals(StringUtils.trim(initialValue))) {
      throw new JbpmException(message);
    }
  }

  /**
   * The empty check uses toString(), so any element whose text is "" fails.
   */
  public static void notEmptyElement(int index, Object value, String listName) {
    if (value == null) {
      throw new IllegalArgumentException("List " + listName + " item at index " + index + " is null");
    }
    if (value.toString().length() == 0) {
      throw new IllegalArgumentException("List " + listName + " item at index " + index + " is empty");
    }
  }

  /**
   * For a list of size 3, index 3 fails with valid range "[0-2]". An empty list gets its own
   * message before the range check.
   */
  public static void notOutRange(int index, List<?> list, String listName) {
    notNull(list, "List " + listName + " cannot be null");

    if (list.isEmpty()) {
      throw new IndexOutOfBoundsException("Invalid index " + index + " for List Variable: " + listName + ", it's empty.");
    }
    if (index < 0 || index >= list.size()) {
      throw new IndexOutOfBoundsException("Invalid index " + index + " for List Variable:" + listName + ", valid range is " + "[0-" + (list.size()-1) + "]");
    }
  }

  /**
   * Stops at the first null or empty element and reports its index. A null list passes.
   */
  public static void noEmptyElement(List<?> lists, String listName) {
    if (lists == null) {
      return;
    }

    for (int i = 0; i < lists.size(); i++) {
      VariableValidator.notEmptyElement(i, lists.get(i), listName);
    }
  }

  public static void notNull(Object value, String message) {
    if (value == null) {
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Requires brackets to be paired as a trailing "...]" with a "[" somewhere before it. "a[1" and
   * "a1]" fail, while "a[1]" and "a" pass.
   */
  public static void notBrokenListExpression(String expression) {
    if (expression.contains("[") && !expression.endsWith("]")) {
      throw new IllegalArgumentException("Invalid List expression: " + expression);
    } else if (expression.endsWith("]") && !expression.contains("[")) {
      throw new IllegalArgumentException("Invalid List expression: " + expression);
    }
  }
}
