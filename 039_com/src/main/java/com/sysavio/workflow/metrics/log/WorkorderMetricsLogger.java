package com.sysavio.workflow.metrics.log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysavio.workflow.core.CustomToken;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class WorkorderMetricsLogger {

  private static final Logger LOGGER = Logger.getLogger(WorkorderMetricsLogger.class);
  private static final ObjectMapper mapper = new ObjectMapper();
  /**
   * The single builder reads the custom mapping file once, when this class is first initialized.
   */
  private static final MetricsBuilder metricsBuilder = new MetricsBuilder();

  /**
   * Write metrics map to log file
   * @param metricsMap
   */
  public static void writeLog(Map<String, Object> metricsMap){
    String loginfo = "";
    try {
      // If serialization fails, only the error is logged and no metrics line is written.
      loginfo = mapper.writeValueAsString(metricsMap);
    } catch (JsonProcessingException e) {
      LOGGER.error("Format to Json error:"+e.getMessage());
      return;
    }
    LOGGER.info(loginfo);
  }

  /**
   * Get and log metrics info for the process by process token
   * @param token
   */
  public static void logProcess(CustomToken token ) {
    writeLog(metricsBuilder.getProcessMetrics(token));
  }

  /**
   * Get the logging metrics for node level and log.
   * @param token
   * @param dateStart
   * @param dateEnd
   * @param type
   */
  public static void logNode(CustomToken token, Date dateStart, Date dateEnd, String type){
    writeLog(metricsBuilder.getNodeMetrics(token, dateStart, dateEnd, type));
  }

  /**
   * Metrics go out at info level, so callers can check this first and skip building the map.
   */
  public static boolean isEnabled() {
    return LOGGER.isInfoEnabled();
  }
}
