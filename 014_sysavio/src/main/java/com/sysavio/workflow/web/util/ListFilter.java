/*
 * Holds named filter values in a HashMap; putting an existing key replaces its value, and get
 * returns null for a key never set.
 */
package com.sysavio.workflow.web.util;

import java.util.HashMap;
import java.util.Map;

public class ListFilter
{
   private Map<String, Object> filterMap = new HashMap<String, Object>();

   public void put(final String key, final Object value)
   {
      filterMap.put(key, value);
   }

   public Object get(final String key)
   {
      return filterMap.get(key);
   }
}
