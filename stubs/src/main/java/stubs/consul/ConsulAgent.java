// Stand-in for the Consul agent of the host, in which the deployment registers the workflow service and from which
// com.sysavio.workflow.api.API.Builder reads the workflow server's port: Consul cannot run here. It keeps the
// services registered with PUT /v1/agent/service/register (JSON with ID, Name, Address, Port; the ID defaults to the
// name), forgets them on PUT /v1/agent/service/deregister/<id>, and answers GET /v1/agent/services with a JSON
// object of ID to {ID, Service, Address, Port} from what it was registered with.
// Start: java stubs.consul.ConsulAgent [port] (default 8500); the program reaches it through the setting
// consul.http.addr (http://host:port).
package stubs.consul;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConsulAgent {

    private static final String SERVICES = "/v1/agent/services";
    private static final String REGISTER = "/v1/agent/service/register";
    private static final String DEREGISTER = "/v1/agent/service/deregister/";

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Map<String, Object>> services = new LinkedHashMap<String, Map<String, Object>>();
    private final HttpServer server;

    /** Listens on the loopback address at the port (0 for any free port); start() serves. */
    public ConsulAgent(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/agent/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address for the setting consul.http.addr. */
    public String getAddress() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("GET") && path.equals(SERVICES)) {
            byte[] body;
            synchronized (services) {
                body = mapper.writeValueAsBytes(services);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            send(exchange, 200, body);
        } else if (method.equals("PUT") && path.equals(REGISTER)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> registration = mapper.readValue(exchange.getRequestBody(), Map.class);
            Object name = registration.get("Name");
            if (name == null) {
                send(exchange, 400, "Missing service Name".getBytes("UTF-8"));
                return;
            }
            String id = registration.get("ID") != null ? registration.get("ID").toString() : name.toString();
            Map<String, Object> service = new LinkedHashMap<String, Object>();
            service.put("ID", id);
            service.put("Service", name);
            service.put("Address", registration.containsKey("Address") ? registration.get("Address") : "");
            service.put("Port", registration.containsKey("Port") ? registration.get("Port") : 0);
            synchronized (services) {
                services.put(id, service);
            }
            send(exchange, 200, new byte[0]);
        } else if (method.equals("PUT") && path.startsWith(DEREGISTER)) {
            synchronized (services) {
                services.remove(path.substring(DEREGISTER.length()));
            }
            send(exchange, 200, new byte[0]);
        } else {
            send(exchange, 404, ("No handler for " + method + " " + path).getBytes("UTF-8"));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    public static void main(String[] args) throws IOException {
        ConsulAgent agent = new ConsulAgent(args.length > 0 ? Integer.parseInt(args[0]) : 8500);
        agent.start();
        System.out.println("Consul agent stand-in at " + agent.getAddress());
    }
}
