/*
 * Forwards each Alert operation as a CORBA request through the delegate that AlertHelper.narrow
 * sets. Each operation builds a Call whose write marshals the arguments and whose read unmarshals
 * the reply, and passes it to call. call sends the request, sends it again when the ORB throws
 * RemarshalException, and releases the reply stream. A user exception reaches the operation as an
 * ApplicationException; raise maps its repository id to an exception class, and each operation
 * rethrows only the classes it declares, turning any other into CORBA UNKNOWN.
 */
package com.evtario.AlertsModule;

import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Client side of {@link Alert}: each operation is one IIOP request with the arguments
 * marshalled in declaration order, its result read back and a user exception raised from its
 * repository id.
 */
public class _AlertStub extends ObjectImpl implements Alert
{
   private static final String[] IDS = { AlertHelper.ID };

   public String[] _ids()
   {
      // A copy is returned so that a caller changing the array cannot alter the ids shared by
      // every stub.
      return IDS.clone();
   }

   /**
    * The body of one request: writes the arguments, then reads the reply.
    */
   private interface Call<T>
   {
      /**
       * Runs once per attempt, so a remarshal runs it again; it must write only from the captured
       * arguments.
       */
      void write(OutputStream out);

      /**
       * Runs only on a normal reply, never for a user exception.
       */
      T read(InputStream in);
   }

   /**
    * Loops only on RemarshalException; every other outcome returns or throws on the first pass,
    * and each attempt opens a fresh request.
    */
   private <T> T call(String operation, Call<T> call) throws ApplicationException
   {
      while (true)
      {
         InputStream in = null;
         try
         {
            // A reply is requested even for operations with no result, so their user exceptions
            // can still come back.
            OutputStream out = _request(operation, true);
            call.write(out);
            in = _invoke(out);
            return call.read(in);
         }
         catch (ApplicationException e)
         {
            in = e.getInputStream();
            // Consumes the repository id from the reply stream; raise later uses e.getId() and
            // reads nothing else from it.
            in.read_string();
            throw e;
         }
         catch (RemarshalException e)
         {
            // the request is sent again, as the ORB asked
         }
         finally
         {
            // Runs on every path, including before a retry, so each reply stream is released; in
            // stays null when no reply stream was obtained.
            _releaseReply(in);
         }
      }
   }

   /**
    * Reads the user exception of a failed request and throws it, as the operations declare.
    */
   private static void raise(ApplicationException e) throws NotFound, InUse, UnspecifiedException,
      DuplicateAlert, DuplicateAlertName
   {
      // Ids are compared in turn; for example, "IDL:AlertsModule/InUse:1.0" throws a new InUse
      // with no reason text. An unknown id throws UNKNOWN, so raise never returns normally.
      String id = e.getId();
      if (NotFound.ID.equals(id))
         throw new NotFound();
      if (InUse.ID.equals(id))
         throw new InUse();
      if (UnspecifiedException.ID.equals(id))
         throw new UnspecifiedException();
      if (DuplicateAlert.ID.equals(id))
         throw new DuplicateAlert();
      if (DuplicateAlertName.ID.equals(id))
         throw new DuplicateAlertName();
      throw new org.omg.CORBA.UNKNOWN("unexpected user exception " + id);
   }

   /**
    * Returns rather than throws, so callers write throw unexpected(...) and the compiler sees that
    * the path ends there.
    */
   private static RuntimeException unexpected(Exception e)
   {
      return new org.omg.CORBA.UNKNOWN("unexpected user exception " + e);
   }

   /**
    * Used by operations that take one string and return nothing; read returns null because such a
    * reply has no body.
    */
   private static Call<Void> stringArgument(final String value)
   {
      return new Call<Void>()
      {
         public void write(OutputStream out)
         {
            out.write_string(value);
         }

         public Void read(InputStream in)
         {
            return null;
         }
      };
   }

   private static String[] readStrings(InputStream in)
   {
      // The reply gives the number of strings first, then each string.
      String[] values = new String[in.read_ulong()];
      for (int i = 0; i < values.length; i++)
         values[i] = in.read_string();
      return values;
   }

   /**
    * No arguments, so write is empty; the reply is a count-prefixed list of configurations.
    */
   public AlertData[] listAlerts() throws NotFound
   {
      try
      {
         return call("listAlerts", new Call<AlertData[]>()
         {
            public void write(OutputStream out)
            {
            }

            public AlertData[] read(InputStream in)
            {
               return AlertData.readSeq(in);
            }
         });
      }
      catch (ApplicationException e)
      {
         // notFound returns a NotFound to throw here, or throws UNKNOWN itself for any other id.
         throw notFound(e);
      }
   }

   public AlertData getAlertDetail(final String identifier) throws NotFound
   {
      try
      {
         return call("getAlertDetail", new Call<AlertData>()
         {
            public void write(OutputStream out)
            {
               out.write_string(identifier);
            }

            public AlertData read(InputStream in)
            {
               return AlertData.read(in);
            }
         });
      }
      catch (ApplicationException e)
      {
         throw notFound(e);
      }
   }

   /**
    * Only DuplicateAlert is passed on. The catch-all also takes the UNKNOWN that raise throws for
    * an id it does not know and wraps it again.
    */
   public void defineAlertConfiguration(final AlertData data) throws DuplicateAlert
   {
      try
      {
         call("defineAlertConfiguration", alertData(data));
      }
      catch (ApplicationException e)
      {
         try
         {
            // raise always throws, so one of the two catch clauses below always runs.
            raise(e);
         }
         catch (DuplicateAlert d)
         {
            throw d;
         }
         catch (Exception other)
         {
            throw unexpected(other);
         }
      }
   }

   public void updateAlertConfiguration(AlertData data) throws NotFound
   {
      try
      {
         // Marshals the configuration exactly as defineAlertConfiguration does.
         call("updateAlertConfiguration", alertData(data));
      }
      catch (ApplicationException e)
      {
         throw notFound(e);
      }
   }

   public void deleteAlertConfiguration(String identifier) throws NotFound
   {
      try
      {
         call("deleteAlertConfiguration", stringArgument(identifier));
      }
      catch (ApplicationException e)
      {
         throw notFound(e);
      }
   }

   public AlertName[] getAlertNames() throws NotFound
   {
      try
      {
         return call("getAlertNames", new Call<AlertName[]>()
         {
            public void write(OutputStream out)
            {
            }

            public AlertName[] read(InputStream in)
            {
               return AlertName.readSeq(in);
            }
         });
      }
      catch (ApplicationException e)
      {
         throw notFound(e);
      }
   }

   public AlertName getAlertName(final String name) throws NotFound
   {
      try
      {
         return call("getAlertName", new Call<AlertName>()
         {
            public void write(OutputStream out)
            {
               out.write_string(name);
            }

            public AlertName read(InputStream in)
            {
               return AlertName.read(in);
            }
         });
      }
      catch (ApplicationException e)
      {
         throw notFound(e);
      }
   }

   public void defineAlertName(AlertName name) throws DuplicateAlertName
   {
      try
      {
         call("defineAlertName", alertName(name));
      }
      catch (ApplicationException e)
      {
         try
         {
            raise(e);
         }
         catch (DuplicateAlertName d)
         {
            throw d;
         }
         catch (Exception other)
         {
            throw unexpected(other);
         }
      }
   }

   public void updateAlertName(AlertName name) throws NotFound
   {
      try
      {
         call("updateAlertName", alertName(name));
      }
      catch (ApplicationException e)
      {
         throw notFound(e);
      }
   }

   /**
    * The three declared exceptions pass through unchanged; any other id becomes UNKNOWN.
    */
   public void deleteAlertName(String name) throws InUse, NotFound, UnspecifiedException
   {
      try
      {
         call("deleteAlertName", stringArgument(name));
      }
      catch (ApplicationException e)
      {
         try
         {
            raise(e);
         }
         catch (InUse | NotFound | UnspecifiedException known)
         {
            throw known;
         }
         catch (Exception other)
         {
            throw unexpected(other);
         }
      }
   }

   public AlertHistory[] getAlertHistory() throws NotFound
   {
      try
      {
         return call("getAlertHistory", new Call<AlertHistory[]>()
         {
            public void write(OutputStream out)
            {
            }

            public AlertHistory[] read(InputStream in)
            {
               return AlertHistory.readSeq(in);
            }
         });
      }
      catch (ApplicationException e)
      {
         throw notFound(e);
      }
   }

   public AlertHistory[] getAlertHistoryWithFilter(final AlertHistoryFilter filter) throws NotFound
   {
      try
      {
         return call("getAlertHistoryWithFilter", new Call<AlertHistory[]>()
         {
            public void write(OutputStream out)
            {
               // The filter goes out as start, end, identifier, name and action, with -1 for an
               // open end of the range.
               AlertHistoryFilter.write(out, filter);
            }

            public AlertHistory[] read(InputStream in)
            {
               return AlertHistory.readSeq(in);
            }
         });
      }
      catch (ApplicationException e)
      {
         throw notFound(e);
      }
   }

   public String[] getAlertHistoryIdentifiers() throws NotFound
   {
      // Shares its marshalling with getAlertHistoryNames; only the operation name differs.
      return strings("getAlertHistoryIdentifiers");
   }

   public String[] getAlertHistoryNames() throws NotFound
   {
      return strings("getAlertHistoryNames");
   }

   /**
    * For operations with no arguments that return a list of strings.
    */
   private String[] strings(String operation) throws NotFound
   {
      try
      {
         return call(operation, new Call<String[]>()
         {
            public void write(OutputStream out)
            {
            }

            public String[] read(InputStream in)
            {
               return readStrings(in);
            }
         });
      }
      catch (ApplicationException e)
      {
         throw notFound(e);
      }
   }

   /**
    * Returns the NotFound for the caller to throw, so every NotFound-only operation handles its
    * exceptions in the same way.
    */
   private static NotFound notFound(ApplicationException e)
   {
      try
      {
         raise(e);
      }
      catch (NotFound nf)
      {
         return nf;
      }
      catch (Exception other)
      {
         throw unexpected(other);
      }
      // raise never returns normally, so this throw is never reached; it is here only because the
      // compiler cannot know that.
      throw new org.omg.CORBA.UNKNOWN(e.getId());
   }

   /**
    * Shared by define and update, which send the same configuration and read no result.
    */
   private static Call<Void> alertData(final AlertData data)
   {
      return new Call<Void>()
      {
         public void write(OutputStream out)
         {
            AlertData.write(out, data);
         }

         public Void read(InputStream in)
         {
            return null;
         }
      };
   }

   /**
    * Shared by defineAlertName and updateAlertName, which send the same pattern and read no
    * result.
    */
   private static Call<Void> alertName(final AlertName name)
   {
      return new Call<Void>()
      {
         public void write(OutputStream out)
         {
            AlertName.write(out, name);
         }

         public Void read(InputStream in)
         {
            return null;
         }
      };
   }
}
