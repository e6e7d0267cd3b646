/*
 * Rebuilds one log entry from a JSON file or stream. JSONConverter turns the content into a field
 * map, and the suffix of the source name selects the message, resource or node builder. Ids of
 * ProcessLog and Token are written by reflection into their declared id fields. Each instance
 * reads its stream once: deserialize closes and drops it, so a second call throws
 * IllegalArgumentException.
 */
package com.sysavio.workflow.log.file;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.log.entities.MessageLog;
import com.sysavio.workflow.log.entities.ProcessQueuedPerResourceLog;
import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.logging.log.ProcessLog;

public class Deserializer {
  private String     name;
  private InputStream is;


  /**
   * If the file cannot be opened, the stream stays null and deserialize then throws
   * IllegalArgumentException.
   */
  public Deserializer(File file) {
    name = file.getName();
    try {
      is = new FileInputStream(file);
    } catch (FileNotFoundException e) {
    }
  }

  public Deserializer(String name, InputStream is) {
    this.name = name;
    this.is = is;
  }

  public ProcessLog deserialize() {
    if (is == null) throw new IllegalArgumentException();
    Map<String, Object> fields = JSONConverter.read(is);
    try {
      // Unreadable or empty content comes back as an empty map, which yields null here instead of
      // an exception. Any name not ending in -messageLog or -resourceLog is read as a node log.
      if (fields.isEmpty()) return null;
      if (name.endsWith("-messageLog")) {
        return messageLog(fields);
      } else if (name.endsWith("-resourceLog")) { return resourceLog(fields); }
      return nodeLog(fields);
    } finally {
      try {
        is.close();
      } catch (IOException ioe) {}
      is = null;
    }
  }

  private NodeLog nodeLog(Map<String, Object> fields) {
    Long id = hasField(fields, "id") ? parseLong(fields, "id") : null;
    Long startTime = (Long) fields.get("startTime");
    Long endTime = (Long) fields.get("endTime");
    Integer nodeId = (Integer) fields.get("nodeId");
    NodeLog log = new NodeLog(new Node(String.valueOf(nodeId)), new Date(startTime), new Date(endTime));
    setId(log, id);
    // The token id comes from the file name, not the JSON. For 1000-55-3-nodeLog, LogFileNames
    // takes the element two before the suffix, giving 55.
    log.setToken(getToken(LogFileNames.getTokenId(name)));
    return log;
  }

  private ProcessStatusPerResourceLog resourceLog(Map<String, Object> fields) {
    ProcessStatusPerResourceLog log = null;
    // Only a boolean true marks the entry as queued; a missing, false or string value gives the
    // plain status type.
    if(fields.get("queued") != null && Boolean.TRUE.equals(fields.get("queued"))){
      log = new ProcessQueuedPerResourceLog();
    }else{
      log = new ProcessStatusPerResourceLog();
    }

    if(hasField(fields,"tokenId")){
      log.setTokenId(parseLong(fields, "tokenId"));
    }
    log.setNodeId(parseLong(fields, "nodeId"));
    log.setResourceGroupId(parseLong(fields, "resourceGroupId"));
    if(fields.get("resourceId") != null){
      log.setResourceId(parseLong(fields, "resourceId"));
    }
    log.setStartTime(parseDate(fields, "startTime"));
    log.setEndTime(parseDate(fields, "endTime"));
    log.setOperationalStatus(ProcessStatus.valueOf((String) fields.get("operationalStatus")));
    log.setAdminStatus(ProcessStatus.valueOf((String) fields.get("adminStatus")));
    // Without an explicit id, the end time in milliseconds becomes the id, so an endTime of 5000
    // gives id 5000.
    if(hasField(fields,"id")){
      setId(log, parseLong(fields, "id"));
    }else{
      setId(log, parseLong(fields, "endTime"));
    }
    return log;
  }

  private MessageLog messageLog(Map<String, Object> fields) {
    WorkflowMessageLog log = new WorkflowMessageLog();
    log.setMessageUID((String) fields.get("messageUID"));
    log.setMessageType((String) fields.get("messageType"));
    log.setMessageName((String) fields.get("messageName"));
    log.setMessage((String) fields.get("message"));
    log.setIncoming((Boolean) fields.get("incoming"));
    log.setTimestamp(new Date((Long) fields.get("timestamp")));
    // A null or empty resourceId leaves the resource null; otherwise a Resource is built from the
    // id's text.
    log.setResource(fields.get("resourceId") != null && !"".equals(fields.get("resourceId")) ? new Resource(new Long(fields.get("resourceId").toString())) : null);
    log.setNode(new Node(fields.get("nodeId").toString()));
    log.setToken(getToken(parseLong(fields, "tokenId")));
    // With no id field the conditional yields null, which throws NullPointerException when unboxed
    // into setId(long), so message files are expected to carry an id.
    log.setId(hasField(fields, "id") ? parseLong(fields, "id") : null);
    return new MessageLog(log);
  }

  /**
   * Any failure to set the id is ignored, and the log keeps its default id.
   */
  private void setId(ProcessLog processLog, Long value) {
    try {//Ignore illegal access problem.
      Field field = ProcessLog.class.getDeclaredField("id");
      field.setAccessible(true);
      field.set(processLog, value);
    } catch (Throwable t) {
    }
  }

  private Token getToken(long id) {
    // Builds a bare token and sets its id reflectively
    Token token = new Token();
    try {
      Field field = token.getClass().getDeclaredField("id");
      field.setAccessible(true);
      field.set(token, id);
      return token;
    } catch (Throwable t) {
      throw new Error(t);
    }
  }

  private boolean hasField(Map<String, Object> fields, String field) {
    return fields.containsKey(field);
  }

  private Date parseDate(Map<String, Object> fields, String field) {
    return new Date(parseLong(fields, field));
  }

  /**
   * Goes through toString, so values parsed as Integer, Long or a numeric string all convert. A
   * missing field throws NullPointerException.
   */
  private Long parseLong(Map<String, Object> fields, String field) {
    return Long.valueOf(fields.get(field).toString());
  }
}
