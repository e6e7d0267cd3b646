/*
 * Builds flat key-value maps of workflow metrics, either for one node step or for a whole process,
 * each tagged with the index name it targets. Both kinds share the process identity and time
 * helpers. Process maps also take token status, error details, the parent process id and any
 * root-token variables named in the custom mapping list loaded in the constructor. Error details
 * are filled after the time fields so that an error time overrides end time and duration.
 */
package com.sysavio.workflow.metrics.log;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.TokenError;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jbpm.context.exe.TokenVariableMap;
import org.jbpm.graph.exe.Token;

public class MetricsBuilder {
  public static final String LOCATION_VARIABLE = "_host_address";
  public static final String NODE_DURATION_METRICS_INDEX = "application-metrics.workflow.workorder_node";
  public static final String PROCESS_METRICS_INDEX = "application-metrics.workflow.workorder_process";
  public static final String INGEST_TEMPLATE = "ingestTemplate";
  /**
   * This list is fixed at construction, and the mapping file is not read again for this builder.
   */
  private final List<String> customMappingFields;

  public MetricsBuilder() {
    CustomFieldLoader customFieldLoader = new CustomFieldLoader();
    customMappingFields = customFieldLoader.getCustomMappingFields();
  }

  public Map<String, Object> getNodeMetrics(CustomToken token, Date dateStart, Date dateEnd,
                                            String type) {
    Map<String, Object> fieldsMap = new HashMap<>();
    fieldsMap.put(MerticsConstants.INDEX, NODE_DURATION_METRICS_INDEX);
    fieldsMap.put(MerticsConstants.TYPE, type);
    fieldsMap.put(MerticsConstants.CURRENT_TASK,token.getCurrentNode().getName());
    fillMetricsByProcess(token.getProcessInstance(), fieldsMap);
    fillTimeAndDurationMetrics(dateStart, dateEnd, fieldsMap);
    return fieldsMap;
  }

  private void fillTimeAndDurationMetrics(Date dateStart, Date dateEnd,
                                          Map<String, Object> fieldsMap) {
    fieldsMap.put(MerticsConstants.START_TIME,MerticsConstants.getStandardFormatedDate(dateStart));
    fieldsMap.put(MerticsConstants.END_TIME,getEndDate(dateEnd));
    fieldsMap.put(MerticsConstants.DURATION, getDuration(dateStart,dateEnd));
  }

  private void fillMetricsByProcess(WorkflowProcess process, Map<String, Object> fieldsMap) {
    fieldsMap.put(MerticsConstants.ID, process.getId());
    fieldsMap.put(MerticsConstants.TEMPLATE_NAME, process.getProcessDefinition().getFullName());
    // Without a context instance no host address key is written at all, rather than a null value.
    if(process.getContextInstance() != null) {
      fieldsMap.put(MerticsConstants.HOST_ADDRESS,
              process.getContextInstance().getVariable(LOCATION_VARIABLE));
    }
  }


  public Map<String,Object> getProcessMetrics(CustomToken token) {
    Map<String,Object> fieldsMap = new HashMap<>();
    WorkflowProcess process = token.getProcessInstance();
    fieldsMap.put(MerticsConstants.INDEX, PROCESS_METRICS_INDEX);
    fillMetricsByProcess(process, fieldsMap);
    fillMetricsByToken(token,fieldsMap);
    // A process with no end yet gets now as its end time, and its duration runs to the current
    // clock.
    fillTimeAndDurationMetrics(process.getStart(),process.getEnd(), fieldsMap);
    fillErrorMetrics(process.getStart(), token.getErrorDetails(),fieldsMap);
    fieldsMap.put(MerticsConstants.PARENT_PROCESS_ID,getSuperProcessId(process));
    fillCustomMetrics(process, customMappingFields, fieldsMap);
    return fieldsMap;
  }

  /**
   * As {@link #getProcessMetrics(CustomToken)}. When the template of the process is selected by
   * one of the ingestion selector keys, that key is added as the ingest template.
   */
  public Map<String,Object> getProcessMetrics(CustomToken token, Collection<String> ingestionSelectorKeys) {
    Map<String,Object> fieldsMap = getProcessMetrics(token);
    // Selectors are checked in the definition's order and the first match wins, so if keys A and B
    // are both ingested, only A is recorded.
    for (Selector selector : token.getProcessInstance().getProcessDefinition().getSelectorKeys()) {
      if (ingestionSelectorKeys.contains(selector.getSelectionKey())) {
        fieldsMap.put(INGEST_TEMPLATE, selector.getSelectionKey());
        break;
      }
    }
    return fieldsMap;
  }

  private String getEndDate(Date endDate) {
    return MerticsConstants.getStandardFormatedDate(endDate==null? new Date():endDate);
  }

  private long getSuperProcessId(WorkflowProcess process) {
    Token token = process.getSuperProcessToken();
    if(token != null && token.getProcessInstance()!=null){
      return token.getProcessInstance().getId();
    }
    // Zero stands for no parent: either there is no super-process token or it has no process
    // instance.
    return 0;
  }

  private void fillMetricsByToken(CustomToken token, Map<String, Object> fieldsMap) {
    fieldsMap.put(MerticsConstants.ADMIN_STATUS, token.getRequestedStatus());
    fieldsMap.put(MerticsConstants.STATUS, token.getStatus());
    fieldsMap.put(MerticsConstants.CURRENT_TASK,token.getCurrentNode().getName());
  }

  private void fillErrorMetrics(Date starTime, TokenError errorDetail, Map<String,Object> fieldsMap){
    if(errorDetail == null) {
      return;
    }
    // With no error time, the end time and duration from the process dates stay in place, while
    // category and message are still written.
    if(errorDetail.getTime() != null){
      fieldsMap.put(MerticsConstants.END_TIME,
              MerticsConstants.getStandardFormatedDate(errorDetail.getTime()));
      fieldsMap.put(MerticsConstants.DURATION,
              getDuration(starTime, errorDetail.getTime()));
    }
    fieldsMap.put(MerticsConstants.ERROR_TYPE, errorDetail.getCategory());
    fieldsMap.put(MerticsConstants.ERROR_COMMENT, errorDetail.getMessage());
  }

  private long getDuration(Date dateStart, Date dateEnd) {
    if(dateEnd!=null){
      // Returns the milliseconds between the dates, so a start of 10:00:00.000 and an end of
      // 10:00:02.500 give 2500. A null end measures up to now, and dateStart must not be null.
      return dateEnd.getTime() - dateStart.getTime();
    }
    return System.currentTimeMillis() - dateStart.getTime();
  }

  /**
   * Load the user defined variables from token to the metrics log map
   * @param process process instance
   * @param customMappingFields Configuration file defined mapping fields
   * @param fieldsMap metrics map for logging
   */
  public void fillCustomMetrics(WorkflowProcess process, List<String> customMappingFields, Map<String,Object> fieldsMap){
    if(process.getContextInstance() == null) {
      return;
    }
    // Only the root token's variable map is read, so variables held solely on child tokens never
    // reach the metrics.
    TokenVariableMap tMap = process.getContextInstance().getOrCreateTokenVariableMap(process.getRootToken());
    // The key set is copied first, so the loop does not iterate the live map.
    Set<String> tMapLocal = new LinkedHashSet<>(tMap.getVariables().keySet());
    for(String varName : tMapLocal){
      if(customMappingFields.contains(varName)){
        // Values go under the variable's own name. The loader has already kept default field names
        // out of the list, so these keys do not overwrite the fields set earlier.
        fieldsMap.put(varName,tMap.getVariableInstance(varName).getValue());
      }
    }
  }

}
