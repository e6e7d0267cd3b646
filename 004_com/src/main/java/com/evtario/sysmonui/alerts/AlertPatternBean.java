/*
 * Holds an alert name and its pattern as a mutable pair, with getters that return an empty string
 * in place of null.
 */
package com.evtario.sysmonui.alerts;

public class AlertPatternBean
{
   private String name = null;
   private String pattern = null;
   
   public AlertPatternBean(String name, String pattern)
   {
      this.name = name;
      this.pattern = pattern;
   }
   
   public String getName()
   {
      return name == null ? "" : name;
   }

   public String getPattern()
   {
      return pattern == null ? "" : pattern;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public void setPattern(String pattern)
   {
      this.pattern = pattern;
   }
}
