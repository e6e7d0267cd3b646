/*
 * Enum-like CORBA type with exactly two shared instances, whose int value is what travels on the
 * wire. from_int maps an int back to the matching shared instance. readResolve routes Java
 * deserialization through from_int, so a deserialized value is again EMAIL or SNMP itself and ==
 * comparisons still hold.
 */
package com.evtario.AlertsModule;

import org.omg.CORBA.BAD_PARAM;

/**
 * How an alert is delivered: 0 by e-mail, 1 by SNMP trap.
 */
public final class ActionType implements java.io.Serializable
{
   private static final long serialVersionUID = 1L;

   public static final int _EMAIL = 0;
   public static final int _SNMP = 1;
   public static final ActionType EMAIL = new ActionType(_EMAIL);
   public static final ActionType SNMP = new ActionType(_SNMP);

   private final int value;

   private ActionType(int value)
   {
      this.value = value;
   }

   public int value()
   {
      return value;
   }

   public static ActionType from_int(int value)
   {
      switch (value)
      {
         case _EMAIL:
            return EMAIL;
         case _SNMP:
            return SNMP;
         default:
            // For example, from_int(2) throws BAD_PARAM.
            throw new BAD_PARAM("no ActionType " + value);
      }
   }

   private Object readResolve()
   {
      return from_int(value);
   }
}
