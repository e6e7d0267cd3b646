/*
 * Converts values to strings and caps them at 4000 characters.
 */
package com.sysavio.workflow.core.util;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class VariableUtils {

  private VariableUtils() {

  }

  /**
   * A null value uses defaultValue. The result is trimmed, with null becoming "", and then cut to
   * the first 4000 characters, so the return value is never null.
   */
  public static Object trimValueToSafeLength(final Object value, final String defaultValue) {
    String mString = StringUtils.trimToEmpty(Objects.toString(value, defaultValue));

    if (mString != null && mString.length() > 4000) {
      mString = mString.substring(0, 4000);
    }

    return mString;
  }
  
  /**
   * No trimming here. Null is returned as null, and only strings longer than 4000 characters are
   * cut.
   */
  public static String trimValueToSafeLength(final String value) {
    String mString = value;

    if (mString != null && mString.length() > 4000) {
      mString = mString.substring(0, 4000);
    }
    return mString;
  }

}
