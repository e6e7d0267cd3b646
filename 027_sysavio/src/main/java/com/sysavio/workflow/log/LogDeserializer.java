package com.sysavio.workflow.log;

import com.google.common.base.Function;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.graph.ExtendedNodeLog;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.log.entities.MessageLog;
import com.sysavio.workflow.log.entities.ProcessQueuedPerResourceLog;
import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.SearchHit;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.logging.log.ProcessLog;

/**
 * Converts stored log maps to {@link ProcessLog}s.
 */
public class LogDeserializer {

  /**
   * Converts the SearchHit[] to a List<ProcessLog>.
   * 
   * @param hits
   *          the hits
   * @return the List<ProcessLog>
   */
  public static List<ProcessLog> convert(final SearchHit[] hits) {
    // A null array is rejected; an empty one yields an empty list.
    if (hits == null) {
      throw new IllegalArgumentException("SearchHits is null");
    }

    List<ProcessLog> processLogs = new ArrayList<ProcessLog>();

    for (SearchHit hit : hits) {
      Map<String, Object> logMap = hit.getSourceAsMap();

      if (logMap == null) {
        throw new NullPointerException("SearchHit Source is null");
      }

      // A source without "logType" throws NullPointerException here; an unknown logType is
      // skipped, so the list can be shorter than hits.
      if (logMap.get("logType").equals("messageLog")) {
        processLogs.add(forMessageLog().apply(logMap));
      } else if (logMap.get("logType").equals("resourceLog")) {
        processLogs.add(forResourceLog().apply(logMap));
      } else if (logMap.get("logType").equals("nodeLog")) {
        processLogs.add(forNodeLog().apply(logMap));
      }
    }
    return processLogs;
  }

  /**
   * Returns the function that will be used to deserialize a NodeLog.
   * 
   * @return the function
   */
  public static Function<Map<String, Object>, NodeLog> forNodeLog() {
    return new Function<Map<String, Object>, NodeLog>() {
      @Override
      public NodeLog apply(Map<String, Object> map) {
        // ProcessLog data
        Long id = (Long) map.get("id");

        // NodeLog data
        Long startTime = (Long) map.get("startTime");
        // These casts expect the times as Long and nodeId as Integer in the source map; any other
        // numeric type throws ClassCastException.
        Long endTime = (Long) map.get("endTime");
        Integer nodeId = (Integer) map.get("nodeId");

        // Only the node id is stored, so it becomes the rebuilt Node's name; the node's real id
        // and name are not restored.
        Node node = new Node(String.valueOf(nodeId));
        Long subprocessId = parseLong(map, "subprocessId");
        // Always an ExtendedNodeLog; a missing subprocessId falls back to -1, as the converter
        // writes for plain NodeLogs.
        NodeLog log = createNodeLog(startTime, endTime, node, subprocessId);

        // Set the log id
        setId(log, id);

        // Set the token from the id
        log.setToken(getToken(parseLong(map, "tokenId")));
        return log;
      }

      /**
       * Helper method to create the NodeLog.
       * 
       * @param startTime
       *          the start time
       * @param endTime
       *          the end time
       * @param node
       *          the node
       * @param subprocessId
       *          the subprocess id
       * @return the NodeLog
       */
      private NodeLog createNodeLog(Long startTime, Long endTime, Node node, Long subprocessId) {
        // A missing startTime or endTime throws NullPointerException when unboxed for Date.
        return new ExtendedNodeLog(subprocessId, node, new Date(startTime), new Date(endTime));
      }
    };
  }

  /**
   * Returns the function that will be used to deserialize a MessageLog.
   * 
   * @return the function
   */
  public static Function<Map<String, Object>, MessageLog> forMessageLog() {
    return new Function<Map<String, Object>, MessageLog>() {
      @Override
      public MessageLog apply(Map<String, Object> map) {
        WorkflowMessageLog log = new WorkflowMessageLog();
        // Message log information.
        log.setMessageUID((String) map.get("messageUID"));
        log.setMessageType((String) map.get("messageType"));
        log.setMessageName((String) map.get("messageName"));
        log.setMessage((String) map.get("message"));
        log.setIncoming((Boolean) map.get("incoming"));

        // A missing timestamp throws NullPointerException, whereas resourceId below may be absent
        // or empty.
        log.setTimestamp(new Date((Long) map.get("timestamp")));
        // Set the Resource if its not null. We may come into a situation where
        // a WorkflowMessageLog does not have a resource.
        log.setResource(map.get("resourceId") != null && !"".equals(map.get("resourceId"))
            ? new Resource(new Long(map.get("resourceId").toString())) : null);
        // A missing nodeId throws NullPointerException.
        log.setNode(new Node(map.get("nodeId").toString()));
        log.setToken(getToken(parseLong(map, "tokenId")));
        log.setId((Long) map.get("id"));

        return new MessageLog(log);
      }
    };
  }

  /**
   * Returns the function that will be used to deserialize a ResourceLog.
   * 
   * @return the function
   */
  public static Function<Map<String, Object>, ProcessStatusPerResourceLog> forResourceLog() {
    return new Function<Map<String, Object>, ProcessStatusPerResourceLog>() {
      @Override
      public ProcessStatusPerResourceLog apply(Map<String, Object> map) {
        ProcessStatusPerResourceLog log = null;

        // Mirrors the "queued" flag written by LogConverterService.
        if (map.get("queued") != null && Boolean.TRUE.equals(map.get("queued"))) {
          log = new ProcessQueuedPerResourceLog();
        } else {
          log = new ProcessStatusPerResourceLog();
        }

        // Without a stored tokenId the token id is left unset rather than set to -1.
        if (hasField(map, "tokenId")) {
          log.setTokenId(parseLong(map, "tokenId"));
        }

        // Missing numeric fields become -1, and missing dates become new Date(-1), one millisecond
        // before the epoch.
        log.setNodeId(parseLong(map, "nodeId"));
        log.setResourceGroupId(parseLong(map, "resourceGroupId"));
        log.setResourceId(parseLong(map, "resourceId"));
        log.setStartTime(parseDate(map, "startTime"));
        log.setEndTime(parseDate(map, "endTime"));
        // valueOf throws NullPointerException for a missing status and IllegalArgumentException
        // for an unknown name.
        log.setOperationalStatus(ProcessStatus.valueOf((String) map.get("operationalStatus")));
        log.setAdminStatus(ProcessStatus.valueOf((String) map.get("adminStatus")));

        if (hasField(map, "id")) {
          setId(log, parseLong(map, "id"));
        } else {
          // Fall back to the end time when no id is stored.
          setId(log, parseLong(map, "endTime"));
        }
        return log;
      }
    };
  }

  /**
   * Parse the field into a Long.
   * 
   * @param field
   *          the field
   * @return the Long
   */
  private static Long parseLong(Map<String, Object> fields, String field) {
    // -1 is the fallback that callers rely on for absent fields.
    return Configuration.toLong(fields.get(field), -1L);
  }

  /**
   * Returns a Token populated with the specified id.
   * 
   * @param id
   *          the token id
   * @return the token
   */
  private static Token getToken(long id) {
    // The id is written straight into Token's declared "id" field; any reflection failure is
    // rethrown as an Error.
    final Token token = new Token();
    try {
      final Field field = token.getClass().getDeclaredField("id");
      field.setAccessible(true);
      field.set(token, id);
      return token;
    } catch (final Throwable e) {
      throw new Error(e);
    }
  }

  /**
   * Helper method to set the id of a ProcessLog using reflection.
   * 
   * @param processLog
   *          the ProcessLog for which the id should be set
   * @param value
   *          the value to set
   */
  private static void setId(ProcessLog processLog, Long value) {
    try {
      // Looked up on ProcessLog itself because getDeclaredField does not search superclasses and
      // the logs are subclasses. Failures are swallowed and the id stays unchanged.
      final Field field = ProcessLog.class.getDeclaredField("id");
      field.setAccessible(true);
      field.set(processLog, value);
    } catch (Throwable e) {
    }
  }

  /**
   * Returns whether or not the field exists in the map.
   * 
   * @param fields
   *          the Map of fields
   * @param field
   *          the name of field
   * @return whether or not the field exists in the map
   */
  private static boolean hasField(Map<String, Object> fields, String field) {
    return fields.containsKey(field);
  }

  /**
   * Parse the field and return a new Date with the Long value.
   * 
   * @param field
   *          the field
   * @return the Date
   */
  private static Date parseDate(Map<String, Object> fields, String field) {
    return new Date(parseLong(fields, field));
  }
}
