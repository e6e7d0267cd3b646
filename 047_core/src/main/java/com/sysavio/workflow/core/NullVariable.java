/*
 * A single shared placeholder object that stands for null, with helpers that swap null for it on
 * the way in and back out.
 */
package com.sysavio.workflow.core;

import java.io.Serializable;

public class NullVariable implements Serializable {

  private static final long serialVersionUID = 4132208531817529729L;

  public static final NullVariable instance = new NullVariable();

  private NullVariable() {
  }

  public String toString() {
    return "null";
  }

  public static NullVariable getInstance() {
    return instance;
  }

  public static Object toNullIfNullVariable(Object object) {
    return (object == instance) ? null : object;
  }

  /**
   * The inverse of toNullIfNullVariable: only null becomes the sentinel, and any other object
   * passes through unchanged.
   */
  public static Object toSafeValue(Object object) {
    return (object == null) ? instance : object;
  }
}
