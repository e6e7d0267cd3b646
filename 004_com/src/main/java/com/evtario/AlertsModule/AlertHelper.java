/*
 * narrow returns null for null and returns an object that already implements Alert unchanged. For
 * any other reference whose object reports this repository id, it builds a new _AlertStub on the
 * same delegate, so its calls go out through that reference. Anything else throws BAD_PARAM.
 */
package com.evtario.AlertsModule;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Turns an object reference resolved from the Name Service into an {@link Alert}.
 */
public final class AlertHelper
{
   public static final String ID = "IDL:AlertsModule/Alert:1.0";

   private AlertHelper()
   {
   }

   public static String id()
   {
      return ID;
   }

   public static Alert narrow(org.omg.CORBA.Object obj)
   {
      if (obj == null)
         return null;
      if (obj instanceof Alert)
         return (Alert) obj;
      if (!(obj instanceof ObjectImpl) || !obj._is_a(ID))
         throw new BAD_PARAM("not an " + ID);
      _AlertStub stub = new _AlertStub();
      stub._set_delegate(((ObjectImpl) obj)._get_delegate());
      return stub;
   }
}
