/*
 * Holds an alert configuration and marshals it in a fixed order: identifier, pattern name,
 * threshold, frequency and then the action sequence. Both read and write follow this order. A
 * sequence of configurations is read from a count prefix; no sequence writer is defined here.
 */
package com.evtario.AlertsModule;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An alert configuration: raise the alert when its pattern is seen threshold times, at most
 * at the given frequency, through the given actions.
 */
public final class AlertData
{
   public String identifier = "";
   public AlertName name = new AlertName();
   /**
    * Threshold and frequency are both sent as a Hertz, that is, two longs: count, then seconds.
    */
   public Hertz threshold = new Hertz();
   public Hertz frequency = new Hertz();
   public Action[] action = new Action[0];

   public AlertData()
   {
   }

   static AlertData read(InputStream in)
   {
      // The fields are assigned in wire order; reordering these lines would misread every later
      // field.
      AlertData value = new AlertData();
      value.identifier = in.read_string();
      value.name = AlertName.read(in);
      value.threshold = Hertz.read(in);
      value.frequency = Hertz.read(in);
      value.action = Action.readSeq(in);
      return value;
   }

   static void write(OutputStream out, AlertData value)
   {
      out.write_string(value.identifier);
      AlertName.write(out, value.name);
      Hertz.write(out, value.threshold);
      Hertz.write(out, value.frequency);
      Action.writeSeq(out, value.action);
   }

   static AlertData[] readSeq(InputStream in)
   {
      // The reply states the number of configurations before the configurations themselves.
      AlertData[] values = new AlertData[in.read_ulong()];
      for (int i = 0; i < values.length; i++)
         values[i] = read(in);
      return values;
   }
}
