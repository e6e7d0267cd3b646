/*
 * Holds a pattern name and its expression and marshals them as two strings, name first. Sequences
 * carry an unsigned long count before the elements.
 */
package com.evtario.AlertsModule;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * A named alert pattern: its name and the regular expression it matches (type).
 */
public final class AlertName
{
   public String name = "";
   public String type = "";

   public AlertName()
   {
   }

   public AlertName(String name, String type)
   {
      this.name = name;
      this.type = type;
   }

   static AlertName read(InputStream in)
   {
      // Arguments are evaluated left to right, so the name is read before the type, matching
      // write.
      return new AlertName(in.read_string(), in.read_string());
   }

   static void write(OutputStream out, AlertName value)
   {
      out.write_string(value.name);
      out.write_string(value.type);
   }

   static AlertName[] readSeq(InputStream in)
   {
      AlertName[] values = new AlertName[in.read_ulong()];
      for (int i = 0; i < values.length; i++)
         values[i] = read(in);
      return values;
   }
}
