/*
 * Shared constants: a log category name, a checkbox prefix, admin names and the page size.
 */
package com.evtario.util;

public class N2bbSettings {
  public static final String N2BB_LOG = "n2bbLog";
  public static final String CHECKBOX_PREPEND = "CHECKBOX_";
  public static final String N2BB_ADMIN_ROLE = "Admin";
  public static final String ADMIN_USER = "admin";

  /**
   * Not final, so this value can be reassigned at runtime.
   */
  public static int PAGE_SIZE = 10;
}
