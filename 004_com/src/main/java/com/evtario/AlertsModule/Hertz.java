/*
 * Holds two ints and marshals them as two CORBA longs, count then seconds; for example, new
 * Hertz(3, 60) stands for three occurrences in sixty seconds. read evaluates its arguments left to
 * right, keeping the order write uses.
 */
package com.evtario.AlertsModule;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * A rate: count occurrences in the given number of seconds.
 */
public final class Hertz
{
   public int count;
   public int seconds;

   public Hertz()
   {
   }

   public Hertz(int count, int seconds)
   {
      this.count = count;
      this.seconds = seconds;
   }

   static Hertz read(InputStream in)
   {
      return new Hertz(in.read_long(), in.read_long());
   }

   static void write(OutputStream out, Hertz value)
   {
      out.write_long(value.count);
      out.write_long(value.seconds);
   }
}
