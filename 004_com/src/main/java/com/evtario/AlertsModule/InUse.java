package com.evtario.AlertsModule;

import org.omg.CORBA.UserException;

/**
 * The alert pattern is still used by an alert configuration.
 */
public final class InUse extends UserException
{
   private static final long serialVersionUID = 1L;

   public static final String ID = "IDL:AlertsModule/InUse:1.0";

   public InUse()
   {
      super(ID);
   }

   public InUse(String reason)
   {
      super(ID + " " + reason);
   }
}
