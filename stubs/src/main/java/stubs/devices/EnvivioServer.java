// Stand-in for the Envivio on-demand encoding system, a device that cannot run here. It serves the REST API that the
// Envivio adaptor uses: POST /api/od_encoding_jobs takes a job (name, preset_id, input_filename, output_filename, ...)
// and answers {"<id>": "/api/od_encoding_jobs/<id>"}; GET /api/od_encoding_jobs/<id> answers the job's state and
// completion, which grows by half at each query until the job is "done" (a job whose input file name contains "fail"
// ends in "error" with a message); GET / answers the heartbeat. Anything else, SOAP calls included, is answered 404,
// so that the adaptor falls back from SOAP to REST.
// Start: java stubs.devices.EnvivioServer [port] (default 8090).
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
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class EnvivioServer {

    private static final String JOBS = "/api/od_encoding_jobs";

    private final HttpServer server;
    private final ObjectMapper mapper = new ObjectMapper();
    /** Job id to the job as sent, with its state and completion. */
    private final Map<String, Map<String, Object>> jobs = new ConcurrentHashMap<>();

    public EnvivioServer(int port) throws IOException {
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
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("GET".equals(method) && "/".equals(path)) {
            reply(exchange, 200, "{\"status\":\"Started\"}");
        } else if ("POST".equals(method) && JOBS.equals(path)) {
            Map<String, Object> job = mapper.readValue(exchange.getRequestBody(), LinkedHashMap.class);
            String id = UUID.randomUUID().toString().replace("-", "");
            job.put("state", "queued");
            job.put("completion", 0);
            jobs.put(id, job);
            reply(exchange, 201, mapper.writeValueAsString(Collections.singletonMap(id, JOBS + "/" + id)));
        } else if ("GET".equals(method) && path.startsWith(JOBS + "/")) {
            Map<String, Object> job = jobs.get(path.substring(JOBS.length() + 1));
            if (job == null) {
                reply(exchange, 404, "{\"message\":\"no such job\"}");
                return;
            }
            int completion = Math.min(100, (Integer) job.get("completion") + 50);
            job.put("completion", completion);
            boolean failed = String.valueOf(job.get("input_filename")).contains("fail");
            if (failed) {
                job.put("state", "error");
                job.put("message", "cannot read " + job.get("input_filename"));
            } else {
                job.put("state", completion >= 100 ? "done" : "running");
            }
            reply(exchange, 200, mapper.writeValueAsString(job));
        } else {
            reply(exchange, 404, "{\"message\":\"not found\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        EnvivioServer server = new EnvivioServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        server.start();
        System.out.println("EnvivioServer on port " + server.getPort());
    }
}
