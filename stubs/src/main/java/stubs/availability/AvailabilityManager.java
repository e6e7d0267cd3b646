// Stand-in for the availability manager that the admin UI reads over HTTP (GET /get?method=getStatusUI,
// setRequestedState, moveServer): it answers from the servers and hosts it holds.
package stubs.availability;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Servers (name, current host, operational and requested state, OID range) and hosts (name, OID
 * range, operational state). A requested state is taken over as the operational state; a moved
 * server runs on its new host.
 */
public class AvailabilityManager implements HttpHandler
{
   private final Map<String, String[]> servers = new TreeMap<String, String[]>();
   private final Map<String, String[]> hosts = new TreeMap<String, String[]>();
   private HttpServer http;

   public synchronized void addHost(String name, String startOid, String endOid, int opState)
   {
      hosts.put(name, new String[] { startOid, endOid, String.valueOf(opState) });
   }

   public synchronized void addServer(String name, String host, int state, String startOid, String endOid)
   {
      servers.put(name, new String[] { host, String.valueOf(state), String.valueOf(state), startOid, endOid });
   }

   /**
    * Listens on 127.0.0.1 at the port (0 picks a free one) and returns the base URL.
    */
   public String start(int port) throws IOException
   {
      http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      http.createContext("/get", this);
      http.start();
      return "http://127.0.0.1:" + http.getAddress().getPort();
   }

   public void stop()
   {
      http.stop(0);
   }

   public static void main(String[] args) throws IOException
   {
      AvailabilityManager manager = new AvailabilityManager();
      for (int i = 1; i + 1 < args.length; i += 2)
      {
         manager.addHost(args[i + 1], "", "", 1);
         manager.addServer(args[i], args[i + 1], 1, "", "");
      }
      System.out.println(manager.start(args.length > 0 ? Integer.parseInt(args[0]) : 8001));
   }

   public void handle(HttpExchange exchange) throws IOException
   {
      Map<String, String> query = new HashMap<String, String>();
      String raw = exchange.getRequestURI().getRawQuery();
      if (raw != null)
      {
         for (String pair : raw.split("&"))
         {
            int eq = pair.indexOf('=');
            if (eq > 0)
               query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
         }
      }
      int code = 200;
      String body;
      String method = query.get("method");
      synchronized (this)
      {
         String name = query.get("checkName");
         String[] server = name == null ? null : servers.get(name);
         if ("getStatusUI".equals(method))
         {
            body = statusXML();
         }
         else if ("setRequestedState".equals(method) && server != null)
         {
            server[2] = query.get("requestedState");
            server[1] = server[2];
            body = "<Result>OK</Result>";
         }
         else if ("moveServer".equals(method) && server != null && query.get("hostName") != null && hosts.containsKey(query.get("hostName")))
         {
            server[0] = query.get("hostName");
            body = "<Result>OK</Result>";
         }
         else
         {
            code = 400;
            body = "<Result>ERROR</Result>";
         }
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/xml");
      exchange.sendResponseHeaders(code, bytes.length);
      OutputStream out = exchange.getResponseBody();
      out.write(bytes);
      out.close();
   }

   private String statusXML()
   {
      StringBuilder xml = new StringBuilder("<Status>");
      for (Map.Entry<String, String[]> s : servers.entrySet())
      {
         String[] v = s.getValue();
         xml.append("<Server name=\"").append(s.getKey()).append("\" curHost=\"").append(v[0])
            .append("\" opState=\"").append(v[1]).append("\" reqState=\"").append(v[2])
            .append("\" startOid=\"").append(v[3]).append("\" endOid=\"").append(v[4]).append("\"/>");
      }
      for (Map.Entry<String, String[]> h : hosts.entrySet())
      {
         String[] v = h.getValue();
         xml.append("<Host name=\"").append(h.getKey()).append("\" startOid=\"").append(v[0])
            .append("\" endOid=\"").append(v[1]).append("\" opState=\"").append(v[2]).append("\"/>");
      }
      return xml.append("</Status>").toString();
   }
}
