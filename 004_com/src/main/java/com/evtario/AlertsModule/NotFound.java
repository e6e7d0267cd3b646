package com.evtario.AlertsModule;

import org.omg.CORBA.UserException;

/**
 * The requested alert, pattern or history does not exist.
 */
public final class NotFound extends UserException
{
   private static final long serialVersionUID = 1L;

   public static final String ID = "IDL:AlertsModule/NotFound:1.0";

   public NotFound()
   {
      super(ID);
   }

   public NotFound(String reason)
   {
      super(ID + " " + reason);
   }
}
