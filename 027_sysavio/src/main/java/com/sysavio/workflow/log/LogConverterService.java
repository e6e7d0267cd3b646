package com.sysavio.workflow.log;

import com.google.common.base.Function;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.graph.ExtendedNodeLog;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.log.entities.MessageLog;
import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jbpm.graph.log.NodeLog;
import org.jbpm.logging.log.ProcessLog;

/**
 * The LogConverterService has the capability of converting various process
 * logs into maps of fields.
 */
public class LogConverterService implements Service {
  /**
   * Holds a map of functions that will convert from a process log of the
   * specified class to a map of fields.
   */
  @SuppressWarnings("rawtypes")
  private Map<Class<?>, Function<ProcessLog, Map<String, Object>>> registry;

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("rawtypes")
  @Override
  public void start() {
    // Create registry
    registry = new ConcurrentHashMap<>();

    // Register how to convert a NodeLog to a map
    register(NodeLog.class, new Function<NodeLog, Map<String, Object>>() {
      @Override
      public Map<String, Object> apply(NodeLog log) {
        // Keys written here are the ones LogDeserializer reads back, and "logType" picks its
        // decoder, so renaming a key or a logType value stops stored logs from being read.
        // ConcurrentHashMap rejects null values, so any getter below that returns null, such as a
        // node name, throws NullPointerException.
        Map<String, Object> logMap = new ConcurrentHashMap<String, Object>();

        logMap.put("logType", "nodeLog");
        // The id is the leave time in milliseconds rather than the log's own id, so it always
        // equals eventTimestamp and endTime.
        logMap.put("id", log.getLeave().getTime());
        logMap.put("eventTimestamp", log.getLeave().getTime());
        logMap.put("tokenId", log.getToken().getId());
        logMap.put("subprocessId", getSubprocessId(log));
        logMap.put("nodeId", log.getNode().getId());
        logMap.put("nodeName", log.getNode().getName());
        logMap.put("startTime", log.getEnter().getTime());
        logMap.put("endTime", log.getLeave().getTime());
        return logMap;
      }

      /**
       * Helper method to retrieve the subprocess id if the NodeLog is
       * {@link ExtendedNodeLog} otherwise set the subprocessId to a nonsense
       * value of '-1'.
       * 
       * @param log
       *          the NodeLog
       * @return the subprocess id
       */
      private long getSubprocessId(NodeLog log) {
        // -1 marks a plain NodeLog that carries no subprocess id.
        long subprocessId = -1;

        if (log instanceof ExtendedNodeLog) {
          subprocessId = ((ExtendedNodeLog) log).getSubprocessId();
        }

        return subprocessId;
      }
    });

    // Register how to convert a MessageLog to a map
    register(MessageLog.class, new Function<MessageLog, Map<String, Object>>() {
      @Override
      public Map<String, Object> apply(MessageLog log) {
        WorkflowMessageLog wml = log.getLog();

        Map<String, Object> logMap = new ConcurrentHashMap<String, Object>();

        logMap.put("logType", "messageLog");
        logMap.put("id", wml.getTimestamp().getTime());
        logMap.put("eventTimestamp", wml.getTimestamp().getTime());
        logMap.put("tokenId", log.getToken().getId());
        logMap.put("nodeId", wml.getNode().getId());
        logMap.put("timestamp", wml.getTimestamp().getTime());
        logMap.put("incoming", wml.isIncoming());
        logMap.put("message", wml.getMessage());
        logMap.put("messageName", wml.getMessageName());
        logMap.put("messageType", wml.getMessageType());
        logMap.put("messageUID", wml.getMessageUID());

        Resource resource = wml.getResource();
        // A null resource leaves the key out, since the map cannot hold null; LogDeserializer then
        // sets no Resource.
        if (resource != null) {
          logMap.put("resourceId", resource.getId());
        }
        return logMap;
      }
    });

    // Register how to convert a ResourceLog to a map
    register(ProcessStatusPerResourceLog.class, new Function<ProcessStatusPerResourceLog, Map<String, Object>>() {
      @Override
      public Map<String, Object> apply(ProcessStatusPerResourceLog log) {
        ProcessStatusPerResourceLog resourceLog = log;
        Map<String, Object> logMap = new ConcurrentHashMap<String, Object>();

        logMap.put("logType", "resourceLog");
        logMap.put("id", resourceLog.getEndTime().getTime());
        logMap.put("eventTimestamp", resourceLog.getEndTime().getTime());
        logMap.put("tokenId", log.getToken().getId());
        logMap.put("nodeId", resourceLog.getNodeId());
        logMap.put("startTime", resourceLog.getStartTime().getTime());
        logMap.put("endTime", resourceLog.getEndTime().getTime());
        logMap.put("resourceId", resourceLog.getResourceId());
        logMap.put("resourceGroupId", resourceLog.getResourceGroupId());
        // Stored so LogDeserializer can rebuild a ProcessQueuedPerResourceLog instead of the base
        // class.
        logMap.put("queued", resourceLog.getOperationalStatus() == ProcessStatus.QUEUED);
        logMap.put("adminStatus", resourceLog.getAdminStatus());
        logMap.put("operationalStatus", resourceLog.getOperationalStatus());

        return logMap;
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stop() {
    // nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getServiceName() {
    return "LogEventConverter";
  }

  /**
   * Register a means of converting the specified log into a map.
   * 
   * @param clazz
   *          the Class of log
   * @param function
   *          the function
   * @param <T>
   *          the log type
   *
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public <T extends ProcessLog> void register(Class<T> clazz, Function<T, Map<String, Object>> function) {
    // The raw cast drops the link between key and function type, so nothing checks that a
    // converter fits its class. A second registration for the same class replaces the first.
    // Calling this before start() throws NullPointerException, since the registry is still null.
    registry.put(clazz, (Function) function);
  }

  /**
   * De-register the specified log with the conversion service.
   * 
   * @param clazz
   *          the log class to de-register
   * @param <T>
   *          the log type
   *
   */
  public <T extends ProcessLog> void deregister(Class<T> clazz) {
    // Removing a class that was never registered does nothing.
    registry.remove(clazz);
  }

  /**
   * Convert the ProcessLog to a map.
   * 
   * @param clazz
   *          the log class whose converter is used
   * @param log
   *          the ProcessLog to convert
   * @return the map of fields
   */
  @SuppressWarnings("unchecked")
  public <T extends ProcessLog> Map<String, Object> convert(Class<T> clazz, ProcessLog log) {
    // Lookup is by exact class, not by superclass. With no converter registered, function is null
    // and apply throws NullPointerException; a log not of the converter's class throws
    // ClassCastException inside apply.
    @SuppressWarnings("rawtypes")
    Function<ProcessLog, Map<String, Object>> function = registry.get(clazz);
    return function.apply(log);
  }
}
