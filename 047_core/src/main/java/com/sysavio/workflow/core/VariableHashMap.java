/*
 * A concurrent, string-keyed map that accepts null values by storing the NullVariable sentinel in
 * their place, and hands null back from get.
 */
package com.sysavio.workflow.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VariableHashMap extends ConcurrentHashMap<String, Object> {

  private static final long serialVersionUID = 1L;

  public VariableHashMap() {
    super();
  }

  public VariableHashMap(Map<String, Object> m) {
    super();
    // Copying through the overriding put converts null values, which ConcurrentHashMap would
    // otherwise reject.
    for (Map.Entry<String, Object> entry : m.entrySet()) {
      put(entry.getKey(), entry.getValue());
    }
  }

  public Object put(String key, Object value) {
    return super.put(key, NullVariable.toSafeValue(value));
  }

  public Object get(Object key) {
    return NullVariable.toNullIfNullVariable(super.get(key));
  }

  /**
   * Mapping null to the sentinel lets contains(null) report stored nulls instead of throwing.
   */
  public boolean contains(Object object) {
    return super.contains(NullVariable.toSafeValue(object));
  }

  public boolean containsKey(Object object) {
    return super.containsKey(NullVariable.toSafeValue(object));
  }

}
