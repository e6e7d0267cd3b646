package com.evtario.AlertsModule;

import org.omg.CORBA.portable.OutputStream;

/**
 * Selects alert history: a time range (-1 for an open end) and, where not empty, the
 * identifier, pattern name and action taken.
 */
public final class AlertHistoryFilter
{
   public long start = -1;
   public long end = -1;
   public String identifier = "";
   public String name = "";
   public String action = "";

   public AlertHistoryFilter()
   {
   }

   static void write(OutputStream out, AlertHistoryFilter value)
   {
      out.write_longlong(value.start);
      out.write_longlong(value.end);
      out.write_string(value.identifier);
      out.write_string(value.name);
      out.write_string(value.action);
   }
}
