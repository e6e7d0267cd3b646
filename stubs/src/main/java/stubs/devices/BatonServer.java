// Stand-in for the BATON quality-control system, a device that cannot run here. It serves, over XML-RPC (HTTP POST
// of a methodCall), the methods that the Baton adaptor calls for test-plan tasks: Baton.Tasks.verifyFile (test plan,
// version, priority, media path) queues a task and answers its id; Baton.Tasks.status answers [status, description],
// the task's progress growing by half at each status call until it is "Finished"; Baton.Tasks.progress answers the
// percent; Baton.Tasks.result answers [result, description], "Pass", or "Fail" for a media path containing "fail";
// Baton.Tasks.report answers an XML report of the task; Baton.Tasks.deleteCompletedTasks removes finished tasks;
// Baton.majorVersion answers the version. Any other method, or an unknown task, is answered with a fault.
// Start: java stubs.devices.BatonServer [port] (default 8092).
package stubs.devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class BatonServer {

    private final HttpServer server;
    private final AtomicInteger ids = new AtomicInteger(1000);
    /** Task id to [test plan, media path, progress]. */
    private final Map<String, String[]> tasks = new ConcurrentHashMap<>();

    public BatonServer(int port) throws IOException {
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

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try {
            Document call = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
            String method = call.getElementsByTagName("methodName").item(0).getTextContent().trim();
            List<String> params = new ArrayList<>();
            NodeList values = call.getElementsByTagName("param");
            for (int i = 0; i < values.getLength(); i++) {
                params.add(value((Element) ((Element) values.item(i)).getElementsByTagName("value").item(0)));
            }
            body = "<params><param><value>" + invoke(method, params) + "</value></param></params>";
        } catch (IllegalArgumentException e) {
            body = "<fault><value><struct><member><name>faultCode</name><value><int>1</int></value></member>"
                + "<member><name>faultString</name><value><string>" + escape(e.getMessage())
                + "</string></value></member></struct></value></fault>";
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = ("<?xml version=\"1.0\"?><methodResponse>" + body + "</methodResponse>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String invoke(String method, List<String> params) {
        if ("Baton.majorVersion".equals(method)) {
            return "<int>6</int>";
        }
        if ("Baton.Tasks.verifyFile".equals(method)) {
            String id = String.valueOf(ids.incrementAndGet());
            tasks.put(id, new String[] { params.get(0), params.get(params.size() - 1), "0" });
            return "<string>" + id + "</string>";
        }
        if ("Baton.Tasks.deleteCompletedTasks".equals(method)) {
            StringBuilder deleted = new StringBuilder("<array><data>");
            for (Map.Entry<String, String[]> e : tasks.entrySet()) {
                if ("100".equals(e.getValue()[2]) && tasks.remove(e.getKey()) != null) {
                    deleted.append("<value><string>").append(e.getKey()).append("</string></value>");
                }
            }
            return deleted.append("</data></array>").toString();
        }
        String[] task = params.isEmpty() ? null : tasks.get(params.get(0));
        if (task == null) {
            throw new IllegalArgumentException("Task " + (params.isEmpty() ? "" : params.get(0)) + " not found.");
        }
        int progress = Integer.parseInt(task[2]);
        boolean failed = task[1].contains("fail");
        if ("Baton.Tasks.status".equals(method)) {
            progress = Math.min(100, progress + 50);
            task[2] = String.valueOf(progress);
            return array(progress >= 100 ? "Finished" : "In Progress", "Verifying " + task[1] + " with " + task[0]);
        }
        if ("Baton.Tasks.progress".equals(method)) {
            return "<int>" + progress + "</int>";
        }
        if ("Baton.Tasks.result".equals(method)) {
            if (progress < 100) {
                return array("Pending", "Verification running");
            }
            return failed ? array("Fail", "2 errors found in " + task[1]) : array("Pass", "No errors found");
        }
        if ("Baton.Tasks.report".equals(method)) {
            return "<string>" + escape("<report task=\"" + params.get(0) + "\" file=\"" + task[1] + "\" result=\""
                + (progress < 100 ? "Pending" : failed ? "Fail" : "Pass") + "\"/>") + "</string>";
        }
        throw new IllegalArgumentException("Method " + method + " not supported.");
    }

    private static String array(String first, String second) {
        return "<array><data><value><string>" + escape(first) + "</string></value><value><string>" + escape(second)
            + "</string></value></data></array>";
    }

    private static String value(Element value) {
        for (Node n = value.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return n.getTextContent();
            }
        }
        return value.getTextContent();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        BatonServer server = new BatonServer(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        server.start();
        System.out.println("BatonServer on port " + server.getPort());
    }
}
