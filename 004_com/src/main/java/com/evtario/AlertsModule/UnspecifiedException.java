/*
 * CORBA user exception whose ID is the repository id _AlertStub matches to throw it. The reason
 * constructor appends its text to that id in the message.
 */
package com.evtario.AlertsModule;

import org.omg.CORBA.UserException;

/**
 * The alert server failed for another reason.
 */
public final class UnspecifiedException extends UserException
{
   private static final long serialVersionUID = 1L;

   public static final String ID = "IDL:AlertsModule/UnspecifiedException:1.0";

   public UnspecifiedException()
   {
      super(ID);
   }

   public UnspecifiedException(String reason)
   {
      super(ID + " " + reason);
   }
}
