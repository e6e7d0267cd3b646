/*
 * Turns JSON response maps, such as those returned by AbstractClientRequest.request, into workflow
 * model objects. Each public factory returns a Guava Function that creates a new entity and copies
 * fields one key at a time through the private parse helpers. Nested lists of maps, such as
 * resource groups and template variables, are wrapped with Lists.transform and another converter.
 * Missing integers become 0, while missing or unparseable dates and other missing values stay
 * null.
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
 * Class for converting api responses into model objects
 */
public class Converters {

  /**
   * parseDate uses this pattern. Seconds and milliseconds are separated by a colon, so text with a
   * dot before the milliseconds fails to parse and gives a null date.
   */
  public static final String ACTION_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS";

  /**
   * Holds only static factories, so no instances are made.
   */
  private Converters() {
  }

  /**
   * id and templateId go through parseInteger, so a missing key turns into the string "0" rather
   * than null. The map's "adminstatus" fills the requested status, and "error" and "errorType"
   * fill the error message and category.
   */
  public static Function<Map<String, Object>, Process> forProcess() {
    return new Function<Map<String, Object>, Process>() {
      @Override
      public Process apply(Map<String, Object> map) {
        Process entity = new Process();
        entity.setId(parseInteger(map, "id").toString());
        entity.setHref(parseString(map, "href"));
        entity.setCurrent(parseString(map, "current"));
        entity.setPriority(parseString(map, "priority"));
        entity.setStatus(parseString(map, "status"));
        entity.setRequestedStatus(parseString(map, "adminstatus"));
        entity.setTemplate(parseString(map, "template"));
        entity.setTemplateId(parseInteger(map, "templateId").toString());
        entity.setErrorMessage(parseString(map, "error"));
        entity.setErrorCategory(parseString(map, "errorType"));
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
        entity.setUserCount(parseInteger(map, "userCount"));
        entity.setAdminState(parseString(map, "adminState"));
        entity.setState(parseString(map, "operationalState"));
        entity.setResourceType(parseString(map, "resourceTypeName"));
        entity.setFunctionalType(parseString(map, "functionalType"));
        entity.setConcurrency(parseInteger(map, "maxConcurrentUsage"));
        entity.setUrl(parseString(map, "connectionString"));
        entity.setHeartbeatUrl(parseString(map, "heartbeatConnectionString"));
        entity.setHeartbeatFrequency(parseInteger(map, "heartbeatFrequency"));
        entity.setIgnoreTimeout(parseBoolean(map, "ignoreTimeOut"));

        // Groups are set only when the list is present and non-empty, so an absent or empty
        // "resourceGroups" leaves the Resource's own default untouched.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("resourceGroups");

        if (list != null && !list.isEmpty()) {
          // Lists.transform returns a lazy view. Each group map is converted again whenever an
          // element is read, and changes to the source list show through.
          entity.setGroups(Lists.transform(list, forResourceGroup()));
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

  /**
   * The template id is read as a String rather than through parseInteger, so it stays null when
   * absent. A numeric JSON id would fail the cast. The version is numeric and becomes "0" when
   * absent.
   */
  public static Function<Map<String, Object>, Template> forTemplate() {
    return new Function<Map<String, Object>, Template>() {
      @Override
      public Template apply(Map<String, Object> map) {
        Template entity = new Template();
        entity.setId(parseString(map, "id"));
        entity.setName(parseString(map, "name"));
        entity.setHref(parseString(map, "href"));
        entity.setUuid(parseString(map, "uuid"));
        entity.setVersion(parseInteger(map, "version").toString());
        entity.setAnnotations(parseStringArray(map, "annotations"));
        entity.setSelectors(parseStringArray(map, "selectors"));
        entity.setProtectionKeys(parseStringArray(map, "protectionKeys"));

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> variables = (List<Map<String, Object>>) map.get("variables");
        if (variables != null && !variables.isEmpty()) {
          entity.setVariables(Lists.transform(variables, forVariable()));
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("resourceGroups");
        // Unlike forResource, an empty list here still sets an empty group view; only an absent
        // key leaves the groups unset.
        if (list != null) {
          entity.setGroups(Lists.transform(list, forResourceGroup()));
        }

        return entity;
      }
    };
  }

  /**
   * Every field except required is cast to String. A variable whose "value" arrives as a JSON
   * number or boolean therefore fails with a ClassCastException.
   */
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

  /**
   * Every field except start is read as a String, including id and resourceId, so numeric values
   * in the map would fail the cast. "start" fills the usage start date.
   */
  public static Function<Map<String, Object>, Activity> forActivity() {
    return new Function<Map<String, Object>, Activity>() {
      @Override
      public Activity apply(Map<String, Object> map) {
        Activity entity = new Activity();
        entity.setId(parseString(map, "id"));
        entity.setCurrent(parseString(map, "current"));
        entity.setPriority(parseString(map, "priority"));
        entity.setStatus(parseString(map, "status"));
        entity.setAdminStatus(parseString(map, "adminstatus"));
        entity.setTemplate(parseString(map, "template"));
        entity.setUsageStartDate(parseDate(map, "start"));
        entity.setResource(parseString(map, "resource"));
        entity.setResourceId(parseString(map, "resourceId"));
        entity.setProgress(parseString(map, "progress"));
        entity.setProviderId(parseString(map, "providerId"));
        entity.setTitleId(parseString(map, "titleId"));
        return entity;
      }
    };
  }

  /**
   * id and taskId are numeric and default to "0" when absent. start follows the same
   * colon-separated date pattern as the other converters.
   */
  public static Function<Map<String, Object>, Task> forTask() {
    return new Function<Map<String, Object>, Task>() {
      @Override
      public Task apply(Map<String, Object> map) {
        Task entity = new Task();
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
   * This is a plain cast. It gives null for an absent key or a JSON null, and a ClassCastException
   * for a non-string value.
   */
  private static String parseString(Map<String, Object> map, String key) {
    return (String) map.get(key);
  }

  private static Boolean parseBoolean(Map<String, Object> map, String key) {
    return (Boolean) map.get(key);
  }

  /**
   * Each call builds its own SimpleDateFormat, so no parser instance is shared, since
   * SimpleDateFormat keeps mutable state while parsing. An absent key passes null to parse, which
   * throws. That error and any ParseException are swallowed, so the caller gets null instead of an
   * exception.
   */
  private static Date parseDate(Map<String, Object> map, String key) {
    Date date = null;
    try {
      date = new SimpleDateFormat(ACTION_DATE_FORMAT).parse((String) map.get(key));
    } catch (Exception e) {
      // Return a null date.
    }
    return date;
  }

  /**
   * Absent and JSON-null values become 0. For example, a map without "userCount" gives 0, and a
   * missing "id" ends up as "0" after toString. A value that Jackson stored as a Long because it
   * exceeds the int range fails the cast.
   */
  private static Integer parseInteger(Map<String, Object> map, String key) {
    Integer i = (Integer) map.get(key);
    return i == null ? 0 : i;
  }

  /**
   * The raw value is cast without checking its element types. A JSON array arrives as a list, so a
   * non-string element fails only when it is later read as a String.
   */
  @SuppressWarnings("unchecked")
  private static Collection<String> parseStringArray(Map<String, Object> map, String key) {
    return (Collection<String>) map.get(key);
  }

}
