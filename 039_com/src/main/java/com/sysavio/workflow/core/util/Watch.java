/*
 * Formats elapsed times from a Guava Stopwatch and builds readable strings of maps, lists, search
 * results, processes and typed values for logging. The timing methods stop the watch before
 * reading it, and time() restarts it so repeated calls measure back-to-back intervals.
 */
package com.sysavio.workflow.core.util;

import com.google.common.base.Stopwatch;
import com.sysavio.workflow.core.VariableHashMap;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WorkflowProcess;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.springframework.util.CollectionUtils;

public class Watch {

  private Watch() {

  }

  /**
   * The watch is stopped only if it is running, because a stopped Stopwatch throws on stop(). The
   * watch stays stopped afterwards.
   */
  public static String cost(Stopwatch watch) {
    if (watch.isRunning()) {
      watch.stop();
    }
    return watch.elapsed(TimeUnit.MILLISECONDS) + " ms";
  }

  /**
   * Returns the elapsed milliseconds, then resets and restarts the watch from zero, so the next
   * call measures only the time since this one.
   */
  public static long time(Stopwatch watch) {
    if (watch.isRunning()) {
      watch.stop();
    }
    long cost = watch.elapsed(TimeUnit.MILLISECONDS);
    watch.reset();
    watch.start();
    return cost;
  }

  /**
   * Each entry goes through ReflectionToStringBuilder and is preceded by a comma, so the output
   * starts with "{,". An empty or null map gives " Null Map".
   */
  public static <K, V> String toString(Map<K, V> map) {
    if (CollectionUtils.isEmpty(map)) {
      return " Null Map";
    }

    StringBuilder sBuilder = new StringBuilder("{");
    for (Map.Entry<K, V> entry : map.entrySet()) {
      sBuilder.append(",");
      sBuilder.append(ReflectionToStringBuilder.toString(entry));
    }

    sBuilder.append("}");

    return sBuilder.toString();
  }
  
  /**
   * Each entry is written as its key and then the whole entry's toString, with a trailing ", "
   * after the last entry.
   */
  public static String variablesToString(Map<String, Object> variables) {
    if (CollectionUtils.isEmpty(variables)) {
      return " Null Map";
    }

    StringBuilder sBuilder = new StringBuilder("{");
    for (Map.Entry<String, Object> entry : variables.entrySet()) {
      sBuilder.append(entry.getKey() + ":");
      sBuilder.append(entry + ", ");
    }

    sBuilder.append("}");

    return sBuilder.toString();
  }

  public static <V> String toString(List<V> list) {
    if (CollectionUtils.isEmpty(list)) {
      return " Null List";
    }

    StringBuilder sBuilder = new StringBuilder("[");
    for (V v : list) {
      sBuilder.append(",");
      sBuilder.append(ReflectionToStringBuilder.toString(v));
    }

    sBuilder.append("]");

    return sBuilder.toString();
  }

  /**
   * Null stays null rather than becoming a string.
   */
  public static String toString(WFSearchResult result) {
    return result != null ? result.getProcessId() + ">>" + ReflectionToStringBuilder.toString(result) : null;
  }

  public static String toString(WorkflowProcess topProcess) {
    StringBuilder sb = new StringBuilder(100);
    sb.append("\nTop level process: " + topProcess.toString());
    sb.append("\tbranch token(s): " + StringUtils.join(topProcess.getChildTokens(), ", "));
    sb.append("\tsubprocess(es): " + StringUtils.join(topProcess.getSubProcessInstances(), ", "));
    return sb.toString();
  }

  /**
   * Prefixes the value with its simple class name, and array names become " Array", so int[] {1,2}
   * gives "int Array([1,2])". A blank String shows as the two-character quoted empty string.
   * Lists, maps and arrays are shown as JSON, and null input gives "".
   */
  public static String toString(Object input) {
    if (input == null) {
      return "";
    }
    String className = input.getClass().getSimpleName();
    if (className.endsWith("[]")) {
      className = StringUtils.replace(className, "[]", " Array");
    }
    String valueStr;
    if (input instanceof String) {
      valueStr = StringUtils.isBlank(input.toString()) ? VariableValidator.EMPTY_STRING : input.toString();
    } else if (input instanceof  List) {
      valueStr = JsonObjectMapper.toJsonString(List.class.cast(input));
    } else if ( input instanceof  Map) {
      valueStr = JsonObjectMapper.toJsonString(Map.class.cast(input));
    } else if ( input instanceof VariableHashMap) {
      valueStr = JsonObjectMapper.toJsonString(VariableHashMap.class.cast(input));
    } else if (input.getClass().isArray()) {
      valueStr = JsonObjectMapper.toJsonString(input);
    } else {
      valueStr = Objects.toString(input, " Null value");
    }
    return className + "(" + valueStr + ")";
  }
}
