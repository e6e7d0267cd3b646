/*
 * Converts between JSON text and maps, lists or arbitrary objects with Jackson. Every call creates
 * a new ObjectMapper, so no mapper state is shared between calls. Nothing here throws on a JSON
 * problem. The serializing methods log a warning and return null, and the parsing methods log and
 * return an empty map or list. Which toJsonString overload runs depends on the argument's
 * compile-time type.
 */
package com.sysavio.workflow.core.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.sysavio.workflow.core.NullSerializer;
import com.sysavio.workflow.core.NullVariable;
import com.sysavio.workflow.core.VariableHashMap;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JsonObjectMapper {
  private final static Logger logger = Logger.getLogger(JsonObjectMapper.class);

  /**
   * Uses a plain ObjectMapper. A failure gives null, not an empty string.
   */
  public static <K, V> String toJsonString(final Map<K, V> variables) {
    String jsonString = null;
    try {
      final ObjectMapper objectMapper = new ObjectMapper();
      jsonString = objectMapper.writeValueAsString(variables);
    } catch (final IOException e) {
      logger.warn("errors occur when mapping HashMap to json String: " + e);
    }
    return jsonString;
  }

  /**
   * Registers NullSerializer for NullVariable values and turns off FAIL_ON_EMPTY_BEANS, so a value
   * with no serializable properties does not abort the whole map. These settings apply only to
   * this overload.
   */
  public static String toJsonString(final VariableHashMap variables) {
    String jsonString = null;
    try {
      final ObjectMapper objectMapper = new ObjectMapper();
      objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
      SimpleModule simpleModule = new SimpleModule();
      simpleModule.addSerializer(NullVariable.class, new NullSerializer());
      objectMapper.registerModule(simpleModule);
      jsonString = objectMapper.writeValueAsString(variables);
    } catch (final IOException e) {
      logger.warn("errors occur when mapping HashMap to json String: " + e);
    }
    return jsonString;
  }

  public static <V> String toJsonString(final List<V> variables) {
    String jsonString = null;
    try {
      jsonString = new ObjectMapper().writeValueAsString(variables);
    } catch (final IOException e) {
      logger.warn("errors occur when mapping List to json String: " + e);
    }
    return jsonString;
  }

  /**
   * Catch-all overload for arrays and other objects. Its log message mentions Array whatever the
   * actual type is.
   */
  public static String toJsonString(final Object variables) {
    String jsonString = null;
    try {
      jsonString = new ObjectMapper().writeValueAsString(variables);
    } catch (final IOException e) {
      logger.warn("errors occur when mapping Array to json String: " + e);
    }
    return jsonString;
  }

  /**
   * LinkedHashMap keeps the keys in their JSON order. Blank input returns the empty map without
   * parsing. A parse failure also leaves the empty map in place, so callers cannot tell bad JSON
   * from no JSON.
   */
  public static Map<String, Object> toMap(final String jsonString) {
    Map<String, Object> vars = new LinkedHashMap<>();
    if (StringUtils.isBlank(jsonString)) return vars;
    try {
      vars = new ObjectMapper().readValue(jsonString, new TypeReference<LinkedHashMap<String, Object>>() {});
    } catch (final IOException e) {
      logger.warn("errors occur when mapping json String to HashMap: " + e.getMessage());
    }
    return vars;
  }

  /**
   * Same contract as toMap, but the result is a VariableHashMap built by Jackson's default
   * deserialization.
   */
  public static VariableHashMap toVariableMap(final String jsonString) {
    VariableHashMap vars = new VariableHashMap();
    if (StringUtils.isBlank(jsonString)) return vars;
    try {
      vars = new ObjectMapper().readValue(jsonString, new TypeReference<VariableHashMap>() {});
    } catch (final IOException e) {
      logger.warn("errors occur when mapping json String to HashMap: " + e.getMessage());
    }
    return vars;
  }

  /**
   * Parses a JSON array of objects, then copies each object into a new LinkedHashMap typed with
   * Serializable values. A blank string gives an immutable empty list. A parse failure gives the
   * mutable list built so far, which is empty.
   */
  public static List<Map<String, Serializable>> toList(final String jsonString) {
    if (StringUtils.isBlank(jsonString)) {
      return Collections.emptyList();
    }
    List<Map<String, Serializable>> vars = new ArrayList<>();
    try {
      List<Map<String, Object>> temps = new ObjectMapper().readValue(jsonString, new TypeReference<List<Map<String, Object>>>() {});
      for (Map<String, Object> map : temps) {
        Map<String, Serializable> newItem = new LinkedHashMap<>();
        for (Map.Entry<String, Object> item : map.entrySet()) {
          newItem.put(item.getKey(), (Serializable) item.getValue());
        }
        vars.add(newItem);
      }
    } catch (final IOException e) {
      logger.warn("errors occur when mapping json String to HashMap: " + e.getMessage());
    }
    return vars;
  }

  /**
   * The element type comes from target and the return type is unchecked, so the caller's
   * assignment decides T. A blank string, an unknown class or bad JSON all give the immutable
   * Collections.emptyList(), and adding to that result throws UnsupportedOperationException.
   */
  public static <T> T toList(String jsonContent, Class<?> target) {
    if (StringUtils.isBlank(jsonContent)) {
      return (T) Collections.emptyList();
    }
    final ObjectMapper objectMapper = new ObjectMapper();
    try {
      CollectionType collectionType = objectMapper.getTypeFactory().constructCollectionType(List.class, Class.forName(target.getName()));
      return objectMapper.readValue(jsonContent, collectionType);
    } catch (ClassNotFoundException | IOException e) {
      logger.warn("errors occur when mapping json String to List: " + e.getMessage());
      return (T) Collections.emptyList();
    }
  }
}
