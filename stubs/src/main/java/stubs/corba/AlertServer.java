// Stand-in for the CORBA alert server of the admin UI: a JacORB servant for IDL:AlertsModule/Alert:1.0,
// bound as "Alerts" in a JacORB name service, that keeps the alert configurations and alert names it is sent; the
// events it is reported (report(), or lines on standard input) set off the alerts whose patterns they match.
package stubs.corba;

import com.evtario.AlertsModule.Action;
import com.evtario.AlertsModule.ActionType;
import com.evtario.AlertsModule.AlertData;
import com.evtario.AlertsModule.AlertHelper;
import com.evtario.AlertsModule.AlertHistory;
import com.evtario.AlertsModule.AlertName;
import com.evtario.AlertsModule.DuplicateAlert;
import com.evtario.AlertsModule.DuplicateAlertName;
import com.evtario.AlertsModule.Hertz;
import com.evtario.AlertsModule.InUse;
import com.evtario.AlertsModule.NotFound;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * Alert configurations by identifier and alert names (patterns) by name, with the history of the
 * alerts it holds. Start with {@link #start(int)}; the name service listens on the given port and
 * is reached as corbaloc::127.0.0.1:port/NameService.
 */
public class AlertServer extends Servant implements InvokeHandler
{
   private final Map<String, AlertData> alerts = new TreeMap<String, AlertData>();
   private final Map<String, AlertName> names = new TreeMap<String, AlertName>();
   private final List<AlertHistory> history = new ArrayList<AlertHistory>();
   private final Map<String, List<Long>> matches = new HashMap<String, List<Long>>();
   private ORB orb;

   public String[] _all_interfaces(POA poa, byte[] objectId)
   {
      return new String[] { AlertHelper.ID };
   }

   /**
    * Starts the name service on the port, then this servant, and binds it as "Alerts".
    */
   public static AlertServer start(final int port) throws Exception
   {
      Thread nameServer = new Thread(new Runnable()
      {
         public void run()
         {
            org.jacorb.naming.NameServer.main(new String[] { "-DOAPort=" + port });
         }
      }, "NameServer");
      nameServer.setDaemon(true);
      nameServer.start();

      Properties props = new Properties();
      props.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
      props.setProperty("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
      props.setProperty("ORBInitRef.NameService", "corbaloc::127.0.0.1:" + port + "/NameService");
      final AlertServer server = new AlertServer();
      server.orb = ORB.init(new String[0], props);
      POA root = POAHelper.narrow(server.orb.resolve_initial_references("RootPOA"));
      root.the_POAManager().activate();
      org.omg.CORBA.Object ref = root.servant_to_reference(server);
      NameComponent[] name = { new NameComponent("Alerts", "") };
      Exception last = null;
      for (int i = 0; i < 50; i++)
      {
         try
         {
            NamingContextExt ns = NamingContextExtHelper.narrow(server.orb.resolve_initial_references("NameService"));
            ns.rebind(name, ref);
            return server;
         }
         catch (Exception e)
         {
            // the name service is still starting
            last = e;
            Thread.sleep(200);
         }
      }
      throw last;
   }

   public void shutdown()
   {
      orb.shutdown(false);
   }

   public static void main(String[] args) throws Exception
   {
      final AlertServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
      Thread events = new Thread(new Runnable()
      {
         public void run()
         {
            try
            {
               BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
               for (String line; (line = in.readLine()) != null;)
                  server.report(line);
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
      }, "events");
      events.setDaemon(true);
      events.start();
      server.orb.run();
   }

   /**
    * An event of the monitored system: each alert whose pattern it matches counts it, and goes off
    * into the history when it counts its threshold within the threshold's seconds.
    */
   public synchronized void report(String event)
   {
      long now = System.currentTimeMillis();
      for (AlertData data : alerts.values())
      {
         AlertName name = names.get(data.name.name);
         if (name == null || !Pattern.compile(name.type).matcher(event).find())
            continue;
         List<Long> times = matches.computeIfAbsent(data.identifier, id -> new ArrayList<Long>());
         times.add(now);
         times.removeIf(t -> t < now - data.threshold.seconds * 1000L);
         if (times.size() >= data.threshold.count)
         {
            times.clear();
            AlertHistory fired = new AlertHistory();
            fired.identifier = data.identifier;
            fired.name = name;
            fired.timestamp = now;
            fired.action = data.action;
            fired.detail = event;
            history.add(fired);
         }
      }
   }

   public synchronized OutputStream _invoke(String method, InputStream in, ResponseHandler handler)
   {
      OutputStream out;
      if (method.equals("listAlerts"))
      {
         out = handler.createReply();
         out.write_ulong(alerts.size());
         for (AlertData data : alerts.values())
            writeAlertData(out, data);
      }
      else if (method.equals("getAlertDetail"))
      {
         AlertData data = alerts.get(in.read_string());
         if (data == null)
            return raise(handler, NotFound.ID);
         out = handler.createReply();
         writeAlertData(out, data);
      }
      else if (method.equals("defineAlertConfiguration"))
      {
         AlertData data = readAlertData(in);
         if (alerts.containsKey(data.identifier))
            return raise(handler, DuplicateAlert.ID);
         alerts.put(data.identifier, data);
         out = handler.createReply();
      }
      else if (method.equals("updateAlertConfiguration"))
      {
         AlertData data = readAlertData(in);
         if (!alerts.containsKey(data.identifier))
            return raise(handler, NotFound.ID);
         alerts.put(data.identifier, data);
         out = handler.createReply();
      }
      else if (method.equals("deleteAlertConfiguration"))
      {
         if (alerts.remove(in.read_string()) == null)
            return raise(handler, NotFound.ID);
         out = handler.createReply();
      }
      else if (method.equals("getAlertNames"))
      {
         out = handler.createReply();
         out.write_ulong(names.size());
         for (AlertName name : names.values())
            writeAlertName(out, name);
      }
      else if (method.equals("getAlertName"))
      {
         AlertName name = names.get(in.read_string());
         if (name == null)
            return raise(handler, NotFound.ID);
         out = handler.createReply();
         writeAlertName(out, name);
      }
      else if (method.equals("defineAlertName"))
      {
         AlertName name = readAlertName(in);
         if (names.containsKey(name.name))
            return raise(handler, DuplicateAlertName.ID);
         names.put(name.name, name);
         out = handler.createReply();
      }
      else if (method.equals("updateAlertName"))
      {
         AlertName name = readAlertName(in);
         if (!names.containsKey(name.name))
            return raise(handler, NotFound.ID);
         names.put(name.name, name);
         out = handler.createReply();
      }
      else if (method.equals("deleteAlertName"))
      {
         String name = in.read_string();
         if (!names.containsKey(name))
            return raise(handler, NotFound.ID);
         for (AlertData data : alerts.values())
            if (data.name.name.equals(name))
               return raise(handler, InUse.ID);
         names.remove(name);
         out = handler.createReply();
      }
      else if (method.equals("getAlertHistory"))
      {
         out = handler.createReply();
         writeHistory(out, history);
      }
      else if (method.equals("getAlertHistoryWithFilter"))
      {
         long start = in.read_longlong();
         long end = in.read_longlong();
         String identifier = in.read_string();
         String name = in.read_string();
         String action = in.read_string();
         List<AlertHistory> matching = new ArrayList<AlertHistory>();
         for (AlertHistory h : history)
         {
            if ((start < 0 || h.timestamp >= start) && (end < 0 || h.timestamp <= end)
                && (identifier.length() == 0 || h.identifier.equals(identifier))
                && (name.length() == 0 || h.name.name.equals(name))
                && (action.length() == 0 || hasAction(h, action)))
               matching.add(h);
         }
         out = handler.createReply();
         writeHistory(out, matching);
      }
      else if (method.equals("getAlertHistoryIdentifiers") || method.equals("getAlertHistoryNames"))
      {
         TreeSet<String> values = new TreeSet<String>();
         for (AlertHistory h : history)
            values.add(method.equals("getAlertHistoryNames") ? h.name.name : h.identifier);
         out = handler.createReply();
         out.write_ulong(values.size());
         for (String value : values)
            out.write_string(value);
      }
      else
      {
         throw new BAD_OPERATION(method);
      }
      return out;
   }

   private static boolean hasAction(AlertHistory h, String action)
   {
      for (Action a : h.action)
         if ((a.type == ActionType.EMAIL ? "email" : "snmp").equalsIgnoreCase(action))
            return true;
      return false;
   }

   private static OutputStream raise(ResponseHandler handler, String id)
   {
      OutputStream out = handler.createExceptionReply();
      out.write_string(id);
      return out;
   }

   private static AlertName readAlertName(InputStream in)
   {
      return new AlertName(in.read_string(), in.read_string());
   }

   private static void writeAlertName(OutputStream out, AlertName name)
   {
      out.write_string(name.name);
      out.write_string(name.type);
   }

   private static AlertData readAlertData(InputStream in)
   {
      AlertData data = new AlertData();
      data.identifier = in.read_string();
      data.name = readAlertName(in);
      data.threshold = new Hertz(in.read_long(), in.read_long());
      data.frequency = new Hertz(in.read_long(), in.read_long());
      data.action = new Action[in.read_ulong()];
      for (int i = 0; i < data.action.length; i++)
         data.action[i] = new Action(ActionType.from_int(in.read_ulong()), in.read_string());
      return data;
   }

   private static void writeAlertData(OutputStream out, AlertData data)
   {
      out.write_string(data.identifier);
      writeAlertName(out, data.name);
      out.write_long(data.threshold.count);
      out.write_long(data.threshold.seconds);
      out.write_long(data.frequency.count);
      out.write_long(data.frequency.seconds);
      writeActions(out, data.action);
   }

   private static void writeActions(OutputStream out, Action[] actions)
   {
      out.write_ulong(actions.length);
      for (Action a : actions)
      {
         out.write_ulong(a.type.value());
         out.write_string(a.detail);
      }
   }

   private static void writeHistory(OutputStream out, List<AlertHistory> entries)
   {
      out.write_ulong(entries.size());
      for (AlertHistory h : entries)
      {
         out.write_string(h.identifier);
         writeAlertName(out, h.name);
         out.write_longlong(h.timestamp);
         writeActions(out, h.action);
         out.write_string(h.detail);
      }
   }
}
