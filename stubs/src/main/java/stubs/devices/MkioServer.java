// Stand-in for the MK.IO media services, a cloud service that cannot be reached here. It serves the REST API that the
// MK.IO adaptor uses, under /api/v1/projects/<project>/media/: assets, asset filters, transforms, jobs of a transform
// (with cancelJob) and streaming locators, each created by PUT, read by GET and removed by DELETE. Every request must
// carry the token it was started with in the header x-mkio-token, else it is answered 401. A job's state goes from
// Queued to Processing and its output's progress grows by half at each GET until it is Finished; a job whose input
// file name contains "fail" ends in Error with an output error. GET / answers the heartbeat.
// Start: java stubs.devices.MkioServer [port] [token] (defaults 8091, "token").
package stubs.devices;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MkioServer {

    private static final Pattern PATH = Pattern.compile("/api/v1/projects/([^/]+)/media/(.+)");

    private final HttpServer server;
    private final String token;
    private final ObjectMapper mapper = new ObjectMapper();
    /** Path below the project to the entity stored there. */
    private final Map<String, Map<String, Object>> entities = new ConcurrentHashMap<>();

    public MkioServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        if (!token.equals(exchange.getRequestHeaders().getFirst("x-mkio-token"))) {
            reply(exchange, 401, "{\"error\":{\"message\":\"invalid token\"}}");
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if ("/".equals(path) && "GET".equals(method)) {
            reply(exchange, 200, "{}");
            return;
        }
        Matcher m = PATH.matcher(path);
        if (!m.matches()) {
            reply(exchange, 404, "{\"error\":{\"message\":\"not found\"}}");
            return;
        }
        String key = m.group(1) + "/" + m.group(2);
        String name = key.substring(key.lastIndexOf('/') + 1);
        if ("POST".equals(method) && key.endsWith("/cancelJob")) {
            Map<String, Object> job = entities.get(key.substring(0, key.length() - "/cancelJob".length()));
            if (job == null) {
                reply(exchange, 404, "{\"error\":{\"message\":\"no such job\"}}");
                return;
            }
            ((Map<String, Object>) job.get("properties")).put("state", "Canceled");
            reply(exchange, 202, "");
        } else if ("PUT".equals(method)) {
            Map<String, Object> entity = mapper.readValue(exchange.getRequestBody(), LinkedHashMap.class);
            entity.put("id", UUID.randomUUID().toString());
            entity.put("name", name);
            if (key.contains("/jobs/")) {
                Map<String, Object> properties = (Map<String, Object>) entity.get("properties");
                properties.put("state", "Queued");
                Map<String, Object> output = new LinkedHashMap<>();
                output.put("state", "Queued");
                output.put("progress", 0);
                properties.put("outputs", Collections.singletonList(output));
            }
            entities.put(key, entity);
            reply(exchange, 200, mapper.writeValueAsString(entity));
        } else if ("GET".equals(method)) {
            Map<String, Object> entity = entities.get(key);
            if (entity == null) {
                reply(exchange, 404, "{\"error\":{\"message\":\"not found\"}}");
                return;
            }
            if (key.contains("/jobs/")) {
                advance((Map<String, Object>) entity.get("properties"));
            }
            reply(exchange, 200, mapper.writeValueAsString(entity));
        } else if ("DELETE".equals(method)) {
            reply(exchange, entities.remove(key) != null ? 200 : 204, "");
        } else {
            reply(exchange, 405, "{\"error\":{\"message\":\"method not allowed\"}}");
        }
    }

    @SuppressWarnings("unchecked")
    private static void advance(Map<String, Object> properties) {
        String state = (String) properties.get("state");
        if (!"Queued".equals(state) && !"Processing".equals(state)) {
            return;
        }
        Map<String, Object> output = ((List<Map<String, Object>>) properties.get("outputs")).get(0);
        int progress = Math.min(100, (Integer) output.get("progress") + 50);
        Map<String, Object> input = (Map<String, Object>) properties.get("input");
        boolean failed = String.valueOf(input != null ? input.get("files") : "").contains("fail");
        output.put("progress", progress);
        if (failed) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", "ContentMalformed");
            error.put("message", "Cannot read " + input.get("files"));
            error.put("category", "Content");
            output.put("error", error);
            state = "Error";
        } else {
            state = progress >= 100 ? "Finished" : "Processing";
        }
        output.put("state", state);
        properties.put("state", state);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        MkioServer server = new MkioServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091, args.length > 1 ? args[1] : "token");
        server.start();
        System.out.println("MkioServer on port " + server.getPort());
    }
}
