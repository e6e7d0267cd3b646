/*
 * Supplies Guava Functions that turn the maps produced by Jackson into model objects, one Function
 * per entity type. Each Function reads fixed JSON keys through the private helpers at the bottom.
 * Those helpers cast the raw values, substitute 0 for a missing integer and null for a missing or
 * unparsable date. Resource and Template reuse forResourceGroup, and Template also uses
 * forVariable for their nested lists.
 */
package com.sysavio.workflow.api;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.sysavio.workflow.api.model.process.Activity;
import com.sysavio.workflow.api.model.process.Process;
import com.sysavio.workflow.api.model.process.Task;
import com.sysavio.workflow.api.model.process.Template;
import com.sysavio.workflow.api.model.process.Variable;
import com.sysavio.workflow.api.model.resource.Resource;
import com.sysavio.workflow.api.model.resource.ResourceGroup;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Internal helper class to convert map with fields to value objects. 
 */
final class Converters {

  /**
   * Year-month-day, a 24-hour time, then milliseconds after a colon rather than a dot; every date
   * field goes through this pattern.
   */
  public static final String ACTION_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS";
  
  public static Function<Map<String, Object>, Process> forProcess() {
    return new Function<Map<String, Object>, Process>() {
      @Override
      public Process apply(Map<String, Object> map) {
        Process entity = new Process();
        // The id arrives as a JSON integer and is stored as a string, so a missing id becomes "0".
        entity.setId(parseInteger(map, "id").toString());
        entity.setHref(parseString(map, "href"));
        entity.setCurrent(parseString(map, "current"));
        entity.setPriority(parseString(map, "priority"));
        
        /* There are separate status fields in server land.
         * | Status                | Resource        | Process respectively 
         * | Current operation     | operationalState| status
         * | Capability admin state| adminState      | adminstatus
         */
        entity.setStatus(parseString(map, "status"));
        // The "adminstatus" key feeds the requested status, while "status" holds the current
        // operation.
        entity.setRequestedStatus(parseString(map, "adminstatus"));
        
        entity.setTemplate(parseString(map, "template"));
        // As with id, a missing templateId becomes "0" through parseInteger.
        entity.setTemplateId(parseInteger(map, "templateId").toString());

        // Error fields
        entity.setErrorMessage(parseString(map, "error"));
        entity.setErrorCategory(parseString(map, "errorType"));
        // A missing errorTime, or one not matching ACTION_DATE_FORMAT, leaves the error date null.
        entity.setErrorDate(parseDate(map, "errorTime"));

        entity.setProviderId(parseString(map, "providerId"));
        entity.setTitleId(parseString(map, "titleId"));
        
        entity.setEndDate(parseDate(map, "end"));
        entity.setStartDate(parseDate(map, "start"));
        return entity;
      }
    };
  }
  
  public static Function<Map<String, Object>, Resource> forResource() {
    return new Function<Map<String, Object>, Resource>() {
      @Override
      public Resource apply(Map<String, Object> map) {
        Resource entity = new Resource();
        entity.setId(parseInteger(map, "id").toString());
        
        entity.setName(parseString(map, "name"));
        entity.setHref(parseString(map, "href"));
        // userCount, maxConcurrentUsage and heartbeatFrequency fall back to 0 when absent.
        entity.setUserCount(parseInteger(map, "userCount"));
        
        entity.setAdminState(parseString(map, "adminState"));
        entity.setState(parseString(map, "operationalState"));
        entity.setResourceType(parseString(map, "resourceTypeName"));
        entity.setFunctionalType(parseString(map, "functionalType"));
        entity.setConcurrency(parseInteger(map, "maxConcurrentUsage"));
        
        entity.setUrl(parseString(map, "connectionString"));
        entity.setHeartbeatUrl(parseString(map, "heartbeatConnectionString"));
        entity.setHeartbeatFrequency(parseInteger(map, "heartbeatFrequency"));
        // The JSON key is spelled "ignoreTimeOut"; a missing key gives null, not false.
        entity.setIgnoreTimeout(parseBoolean(map, "ignoreTimeOut"));
        
        List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("resourceGroups");
        // Groups are set only for a non-empty list, so an absent or empty list leaves the
        // Resource's own default untouched.
        if (list != null && !list.isEmpty()) {
          entity.setGroups(Lists.transform(list, Converters.forResourceGroup()));
        }
        return entity;
      }
    };
  }
  
  public static Function<Map<String, Object>, ResourceGroup> forResourceGroup() {
    return new Function<Map<String, Object>, ResourceGroup>() {
      @Override
      public ResourceGroup apply(Map<String, Object> map) {
        ResourceGroup entity = new ResourceGroup();
        entity.setId(parseInteger(map, "id").toString());
        entity.setName(parseString(map, "name"));
        entity.setHref(parseString(map, "href"));
        entity.setQueueSize(parseInteger(map, "queueSize"));
        
        entity.setResourceType(parseString(map, "resourceTypeName"));
        entity.setInternallyAcquired(parseBoolean(map, "isInternallyAcquired"));
        entity.setAllocatable(parseBoolean(map, "isAllocatable"));
        entity.setVisible(parseBoolean(map, "isVisible"));
        return entity;
      }
    };
  }
  
  public static Function<Map<String, Object>, Template> forTemplate() {
    return new Function<Map<String, Object>, Template>() {
      @Override
      public Template apply(Map<String, Object> map) {
        Template entity = new Template();
        // Unlike Process and Resource, the template id is read as a JSON string, so the server
        // must send it quoted.
        entity.setId(parseString(map, "id"));
        entity.setName(parseString(map, "name"));
        entity.setHref(parseString(map, "href"));
        entity.setUuid(parseString(map, "uuid"));
        // A missing version becomes "0".
        entity.setVersion(parseInteger(map, "version").toString());

        // Each of these JSON arrays is handed over as the collection Jackson built; a missing key
        // gives null.
        entity.setAnnotations(parseStringArray(map, "annotations"));
        entity.setSelectors(parseStringArray(map, "selectors"));
        entity.setProtectionKeys(parseStringArray(map, "protectionKeys"));
        
        List<Map<String, Object>> variables = (List<Map<String, Object>>) map.get("variables");
        // Variables are set only when the list is non-empty.
        if (variables != null && !variables.isEmpty()) {
          entity.setVariables(Lists.transform(variables, Converters.forVariable()));
        }
        
        List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("resourceGroups");
        // Unlike Resource, any list that is present is set here, including an empty one.
        if (list != null) {
          entity.setGroups(Lists.transform(list, Converters.forResourceGroup()));
        }
        
        return entity;
      }
    };
  }
  
  public static Function<Map<String, Object>, Variable> forVariable() {
    return new Function<Map<String, Object>, Variable>() {
      @Override
      public Variable apply(Map<String, Object> map) {
        Variable variable = new Variable();
        variable.setName(parseString(map, "name"));
        variable.setDisplayname(parseString(map, "displayname"));
        variable.setType(parseString(map, "type"));
        variable.setValue(parseString(map, "value"));
        variable.setRequired(parseBoolean(map, "required"));
        
        return variable;
      }
    };
  }
  
  public static Function<Map<String, Object>, Activity> forActivity() {
    return new Function<Map<String, Object>, Activity>() {
      @Override
      public Activity apply(Map<String, Object> map) {
        Activity entity = new Activity();
        // Activity ids, like template ids, are expected as JSON strings.
        entity.setId(parseString(map, "id"));
        
        entity.setCurrent(parseString(map, "current"));
        entity.setPriority(parseString(map, "priority"));
        
        entity.setStatus(parseString(map, "status"));
        entity.setAdminStatus(parseString(map, "adminstatus"));
        entity.setTemplate(parseString(map, "template"));

        // The "start" value is read in ACTION_DATE_FORMAT, and anything else yields null.
        entity.setUsageStartDate(parseDate(map, "start"));
        entity.setResource(parseString(map, "resource"));
        entity.setResourceId(parseString(map, "resourceId").toString());
        entity.setProgress(parseString(map, "progress").toString());
        entity.setProviderId(parseString(map, "providerId"));
        entity.setTitleId(parseString(map, "titleId"));
        return entity;
      }
    };
  }
  
  public static Function<Map<String, Object>, Task> forTask() {
    return new Function<Map<String, Object>, Task>() {
      @Override
      public Task apply(Map<String, Object> map) {
        Task entity = new Task();
        // id and taskId are read as integers and become "0" when missing.
        entity.setId(parseInteger(map, "id").toString());
        entity.setName(parseString(map, "name"));
        entity.setStart(parseDate(map, "start"));
        entity.setTaskId(parseInteger(map, "taskId").toString());
        entity.setTemplate(parseString(map, "template"));
        entity.setGroup(parseString(map, "group"));
        entity.setProviderId(parseString(map, "providerId"));
        entity.setTitleId(parseString(map, "titleId"));
        return entity;
      }
    };
  }

  /**
   * A missing key gives null; a value of another JSON type throws ClassCastException.
   */
  private static String parseString(Map<String, Object> map, String key) {
    return (String) map.get(key);
  }
  
  private static Boolean parseBoolean(Map<String, Object> map, String key) {
    return (Boolean) map.get(key);
  }
  
  /**
   * A new SimpleDateFormat is built on every call because that class keeps mutable parse state. A
   * missing key or a non-matching string raises an exception inside the try, and the method
   * returns null.
   */
  private static Date parseDate(Map<String, Object> map, String key) {
    Date date = null;
    try {
      date = new SimpleDateFormat(ACTION_DATE_FORMAT).parse((String) map.get(key));    
    } catch (Exception e) { ; }
    return date;
  }
  
  /**
   * Null is replaced by 0, which callers then turn into the string "0".
   */
  private static Integer parseInteger(Map<String, Object> map, String key) {
    Integer i = (Integer) map.get(key);
    if (i == null) {
      return 0;
    }
    return i;
  }

  private static Collection<String> parseStringArray(Map<String, Object> map, String key) {
    return (Collection<String>) map.get(key);
  }

}
