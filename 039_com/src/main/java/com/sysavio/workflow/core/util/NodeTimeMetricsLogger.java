package com.sysavio.workflow.core.util;

import org.apache.log4j.Logger;

/**
 * Writes the time metrics of the task nodes, one line per measure: the metric name, then its
 * values separated by ";", e.g. "duration 12;template;node;350". The lines go to this class's
 * logger at info level, so its log4j settings turn the metrics on and off.
 */
public final class NodeTimeMetricsLogger {

  private static final Logger LOGGER = Logger.getLogger(NodeTimeMetricsLogger.class);

  private NodeTimeMetricsLogger() {

  }

  /**
   * Callers check this first and skip gathering the values when the metrics are off.
   */
  public static boolean isEnabled() {
    return LOGGER.isInfoEnabled();
  }

  public static void writeLog(String metric, String values) {
    LOGGER.info(metric + " " + values);
  }
}
