/*
 * Holds one alert action and marshals it as a CORBA struct: the type as an unsigned long, then the
 * detail string. A sequence is written as its length followed by each element in order. read and
 * write must keep the same field order, or the other side decodes the wrong fields.
 */
package com.evtario.AlertsModule;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * One delivery of an alert: its type and the address (e-mail address or SNMP target).
 */
public final class Action
{
   /**
    * New actions start as e-mail with an empty detail rather than null.
    */
   public ActionType type = ActionType.EMAIL;
   public String detail = "";

   public Action()
   {
   }

   public Action(ActionType type, String detail)
   {
      this.type = type;
      this.detail = detail;
   }

   static Action read(InputStream in)
   {
      // Java evaluates arguments left to right, so the type is read before the detail, as write
      // puts them; from_int throws BAD_PARAM for any type other than 0 or 1.
      return new Action(ActionType.from_int(in.read_ulong()), in.read_string());
   }

   static void write(OutputStream out, Action value)
   {
      out.write_ulong(value.type.value());
      out.write_string(value.detail);
   }

   static Action[] readSeq(InputStream in)
   {
      // The element count comes first on the wire, exactly as writeSeq writes it.
      Action[] values = new Action[in.read_ulong()];
      for (int i = 0; i < values.length; i++)
         values[i] = read(in);
      return values;
   }

   static void writeSeq(OutputStream out, Action[] values)
   {
      out.write_ulong(values.length);
      for (int i = 0; i < values.length; i++)
         write(out, values[i]);
   }
}
