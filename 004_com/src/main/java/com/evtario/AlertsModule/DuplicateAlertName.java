/*
 * CORBA user exception whose ID is the repository id _AlertStub matches to throw it. The reason
 * constructor appends its text to that id in the message.
 */
package com.evtario.AlertsModule;

import org.omg.CORBA.UserException;

/**
 * An alert pattern with this name exists.
 */
public final class DuplicateAlertName extends UserException
{
   private static final long serialVersionUID = 1L;

   public static final String ID = "IDL:AlertsModule/DuplicateAlertName:1.0";

   public DuplicateAlertName()
   {
      super(ID);
   }

   public DuplicateAlertName(String reason)
   {
      super(ID + " " + reason);
   }
}
