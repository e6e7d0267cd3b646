package com.evtario.AlertsModule;

import org.omg.CORBA.portable.InputStream;

/**
 * A raised alert: which configuration and pattern, when (milliseconds since the epoch), the
 * actions taken and the matched text.
 */
public final class AlertHistory
{
   public String identifier = "";
   public AlertName name = new AlertName();
   public long timestamp;
   public Action[] action = new Action[0];
   public String detail = "";

   public AlertHistory()
   {
   }

   static AlertHistory[] readSeq(InputStream in)
   {
      AlertHistory[] values = new AlertHistory[in.read_ulong()];
      for (int i = 0; i < values.length; i++)
      {
         AlertHistory value = new AlertHistory();
         value.identifier = in.read_string();
         value.name = AlertName.read(in);
         value.timestamp = in.read_longlong();
         value.action = Action.readSeq(in);
         value.detail = in.read_string();
         values[i] = value;
      }
      return values;
   }
}
