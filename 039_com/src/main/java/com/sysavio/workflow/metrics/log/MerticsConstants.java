/*
 * Holds the field names used as keys in metrics maps and the fixed list of default fields that
 * custom mappings may not reuse. It also has a helper that turns dates into ISO-8601 instant
 * strings.
 */
package com.sysavio.workflow.metrics.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MerticsConstants {
  public static final String INDEX = "index";
  public static final String ID = "id";
  public static final String SUPER_PROCESS_TOKEN_ID="superProcessTokenId";
  public static final String TEMPLATE_NAME="templateName";
  public static final String ADMIN_STATUS="adminStatus";
  public static final String STATUS="status";
  public static final String CURRENT_TASK="currentTask";
  public static final String START_TIME="startTime";
  public static final String END_TIME="endTime";
  public static final String ERROR_COMMENT="errorComment";
  public static final String ERROR_TYPE="errorType";
  public static final String PARENT_PROCESS_ID="parentProcessId";
  public static final String HOST_ADDRESS = "_host_address";
  public static final String DURATION = "duration";
  public static final String TYPE = "type";

  /**
   * TYPE and SUPER_PROCESS_TOKEN_ID are not added below, so a custom mapping file may still claim
   * those names.
   */
  private static final List<String> defaultMappingFields = new ArrayList<>();
  static {
    defaultMappingFields.add(INDEX);
    defaultMappingFields.add(ID);
    defaultMappingFields.add(ADMIN_STATUS);
    defaultMappingFields.add(STATUS);
    defaultMappingFields.add(TEMPLATE_NAME);
    defaultMappingFields.add(CURRENT_TASK);
    defaultMappingFields.add(START_TIME);
    defaultMappingFields.add(END_TIME);
    defaultMappingFields.add(ERROR_COMMENT);
    defaultMappingFields.add(ERROR_TYPE);
    defaultMappingFields.add(DURATION);
    defaultMappingFields.add(HOST_ADDRESS);
    defaultMappingFields.add(PARENT_PROCESS_ID);
  }
  /**
   * Get the default mapping fields.
   * @return default mapping fields.
   */
  public static List<String> getDefaultmappingfields() {
    // The list itself is returned, not a copy, so every caller shares the same instance.
    return defaultMappingFields;
  }

  /**
   * Format date to INSTANT standard.
   * @param date date.
   * @return standard date string.
   */
  public static String getStandardFormatedDate(Date date) {
    // A null date gives an empty string. Otherwise the result is the UTC instant, so a date 1.5
    // seconds past the epoch becomes 1970-01-01T00:00:01.500Z.
    return date==null? "" : date.toInstant().toString();
  }


}
