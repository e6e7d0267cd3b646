/*
 * CORBA user exception whose ID is the repository id _AlertStub matches to throw it. The reason
 * constructor appends its text to that id in the message.
 */
package com.evtario.AlertsModule;

import org.omg.CORBA.UserException;

/**
 * An alert configuration with this identifier exists.
 */
public final class DuplicateAlert extends UserException
{
   private static final long serialVersionUID = 1L;

   public static final String ID = "IDL:AlertsModule/DuplicateAlert:1.0";

   public DuplicateAlert()
   {
      super(ID);
   }

   public DuplicateAlert(String reason)
   {
      super(ID + " " + reason);
   }
}
