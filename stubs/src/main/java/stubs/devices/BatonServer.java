// Stand-in for the BATON quality-control system, a device that cannot run here. It serves, over XML-RPC (HTTP POST
// of a methodCall), the methods that the Baton adaptor calls, answering from the test plans, tasks, profiles and
// content locations it holds. Test plans are named at its start. Baton.Tasks.verifyFile (test plan, version,
// priority, media path) queues a task and answers its id, or refuses with "Task could not be scheduled. Reason: ..."
// an unknown test plan or a media path under no registered content location; Baton.Tasks.status answers [status,
// description], the task's progress growing by half at each status call until it is "Finished";
// Baton.Tasks.progress answers the percent; Baton.Tasks.result answers [result, description], "Pass", or "Fail"
// for a media path containing "fail"; Baton.Tasks.report, reportInBVR and reportInPDF (base64) answer the task's
// report; Baton.Tasks.deleteCompletedTasks removes the finished tasks of those named. Baton.Profiles.profileFile
// queues a profile of a media file and answers its id; profileInfo answers its status, result and progress (growing
// like a task's); getProfile answers its XML; deleteProfile removes it. Baton.Planner.TestPlans.xmlExport answers a
// test plan's XML with its tasks. Baton.Setup.ContentLocations.info answers a registered location or "Content
// Location ... not found."; registerFSLocation (folder), registerFTPLocation (host, port, user, password, held as
// ftp://user@host) and registerUNCLocation (folder, user, password) register one. Baton.majorVersion answers the
// version. Any other method, or an unknown task or profile, is answered with a fault.
// Start: java stubs.devices.BatonServer [port] [test plan]... (default 8092).
package stubs.devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class BatonServer {

    private final HttpServer server;
    private final AtomicInteger ids = new AtomicInteger(1000);
    /** Task id to [test plan, media path, progress]. */
    private final Map<String, String[]> tasks = new ConcurrentHashMap<>();
    /** Profile id to [media path, progress]. */
    private final Map<String, String[]> profiles = new ConcurrentHashMap<>();
    /** Registered content location to [type, user]. */
    private final Map<String, String[]> locations = new ConcurrentHashMap<>();
    private final Set<String> testPlans = new HashSet<>();

    public BatonServer(int port, String... testPlans) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        this.testPlans.addAll(Arrays.asList(testPlans));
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
            // The values of the parameters in order, those of an array parameter in its place.
            List<String> params = new ArrayList<>();
            NodeList values = call.getElementsByTagName("value");
            for (int i = 0; i < values.getLength(); i++) {
                Element value = (Element) values.item(i);
                if (value.getElementsByTagName("value").getLength() == 0) {
                    params.add(value.getTextContent());
                }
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
        if (method.startsWith("Baton.Setup.ContentLocations.")) {
            return location(method.substring("Baton.Setup.ContentLocations.".length()), params);
        }
        if (method.startsWith("Baton.Profiles.")) {
            return profile(method.substring("Baton.Profiles.".length()), params);
        }
        if ("Baton.Planner.TestPlans.xmlExport".equals(method)) {
            String plan = params.get(0);
            if (!testPlans.contains(plan)) {
                throw new IllegalArgumentException("Test plan " + plan + " not found.");
            }
            StringBuilder xml = new StringBuilder("<TestPlan name=\"" + escape(plan) + "\">");
            for (Map.Entry<String, String[]> e : tasks.entrySet()) {
                if (plan.equals(e.getValue()[0])) {
                    xml.append("<Task id=\"").append(e.getKey()).append("\" file=\"").append(escape(e.getValue()[1])).append("\"/>");
                }
            }
            return string(xml.append("</TestPlan>").toString());
        }
        if ("Baton.Tasks.verifyFile".equals(method)) {
            String plan = params.get(0);
            String media = params.get(params.size() - 1);
            if (!testPlans.contains(plan)) {
                throw new IllegalArgumentException("Task could not be scheduled. Reason: Test plan " + plan + " not found.");
            }
            if (registeredLocation(media) == null) {
                throw new IllegalArgumentException("Task could not be scheduled. Reason: Content Location of " + media
                    + " is not registered.");
            }
            String id = String.valueOf(ids.incrementAndGet());
            tasks.put(id, new String[] { plan, media, "0" });
            return string(id);
        }
        if ("Baton.Tasks.deleteCompletedTasks".equals(method)) {
            StringBuilder deleted = new StringBuilder("<array><data>");
            for (String id : params) {
                String[] task = tasks.get(id);
                if (task != null && "100".equals(task[2]) && tasks.remove(id) != null) {
                    deleted.append("<value><string>").append(escape(id)).append("</string></value>");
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
        String result = progress < 100 ? "Pending" : failed ? "Fail" : "Pass";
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
            return string("<report task=\"" + params.get(0) + "\" testPlan=\"" + escape(task[0]) + "\" file=\""
                + escape(task[1]) + "\" result=\"" + result + "\"/>");
        }
        if ("Baton.Tasks.reportInBVR".equals(method)) {
            return string("<BatonVerificationReport task=\"" + params.get(0) + "\"><TestPlan>" + escape(task[0])
                + "</TestPlan><Media>" + escape(task[1]) + "</Media><Result>" + result + "</Result></BatonVerificationReport>");
        }
        if ("Baton.Tasks.reportInPDF".equals(method)) {
            return string(Base64.getMimeEncoder().encodeToString(
                pdf("Task " + params.get(0) + ": " + task[1] + " with " + task[0] + ": " + result)));
        }
        throw new IllegalArgumentException("Method " + method + " not supported.");
    }

    private String profile(String method, List<String> params) {
        if ("profileFile".equals(method)) {
            String id = "P" + ids.incrementAndGet();
            profiles.put(id, new String[] { params.get(0), "0" });
            return string(id);
        }
        String[] profile = profiles.get(params.get(0));
        if (profile == null) {
            throw new IllegalArgumentException("Profile " + params.get(0) + " not found.");
        }
        int progress = Integer.parseInt(profile[1]);
        if ("profileInfo".equals(method)) {
            progress = Math.min(100, progress + 50);
            profile[1] = String.valueOf(progress);
            return "<struct>" + member("status", string(progress >= 100 ? "Finished" : "In Progress"))
                + member("result", string(progress >= 100 ? "Success" : "Pending"))
                + member("progress", "<int>" + progress + "</int>") + "</struct>";
        }
        if ("getProfile".equals(method)) {
            File media = new File(profile[0]);
            String name = media.getName();
            return string("<profile id=\"" + escape(params.get(0)) + "\" file=\"" + escape(profile[0]) + "\" container=\""
                + escape(name.substring(name.lastIndexOf('.') + 1).toUpperCase()) + "\" size=\"" + media.length()
                + "\" progress=\"" + progress + "\"/>");
        }
        if ("deleteProfile".equals(method)) {
            return "<boolean>" + (profiles.remove(params.get(0)) != null ? 1 : 0) + "</boolean>";
        }
        throw new IllegalArgumentException("Method Baton.Profiles." + method + " not supported.");
    }

    private String location(String method, List<String> params) {
        String location = params.get(0);
        if ("info".equals(method)) {
            String[] held = locations.get(location);
            if (held == null) {
                throw new IllegalArgumentException("Content Location " + location + " not found.");
            }
            return "<struct>" + member("location", string(location)) + member("type", string(held[0]))
                + member("user", string(held[1])) + "</struct>";
        }
        if ("registerFSLocation".equals(method)) {
            locations.put(location, new String[] { "FS", "" });
        } else if ("registerFTPLocation".equals(method)) {
            locations.put("ftp://" + params.get(2) + "@" + location, new String[] { "FTP", params.get(2) });
        } else if ("registerUNCLocation".equals(method)) {
            locations.put(location, new String[] { "UNC", params.get(1) });
        } else {
            throw new IllegalArgumentException("Method Baton.Setup.ContentLocations." + method + " not supported.");
        }
        return "<boolean>1</boolean>";
    }

    private String registeredLocation(String media) {
        for (String location : locations.keySet()) {
            if (media.startsWith(location)) {
                return location;
            }
        }
        return null;
    }

    /** A one-page PDF that shows the line. */
    private static byte[] pdf(String line) {
        String text = "BT /F1 12 Tf 72 720 Td (" + line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
            + ") Tj ET";
        String[] objects = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
            "<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
            "<</Length " + text.length() + ">>stream\n" + text + "\nendstream",
            "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>" };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj").append(objects[i]).append("endobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String member(String name, String value) {
        return "<member><name>" + name + "</name><value>" + value + "</value></member>";
    }

    private static String string(String s) {
        return "<string>" + escape(s) + "</string>";
    }

    private static String array(String first, String second) {
        return "<array><data><value>" + string(first) + "</value><value>" + string(second) + "</value></data></array>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        BatonServer server = new BatonServer(args.length > 0 ? Integer.parseInt(args[0]) : 8092,
            args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
        server.start();
        System.out.println("BatonServer on port " + server.getPort() + ", test plans " + server.testPlans);
    }
}
