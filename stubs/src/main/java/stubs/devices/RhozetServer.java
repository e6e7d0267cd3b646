// Stand-in for the Rhozet Carbon transcoder, a device that cannot run here. It speaks the Carbon XML API over TCP as
// the Rhozet adaptor sends it: one request a connection, framed "CarbonAPIXML1 <length> <xml>", answered with one
// <Reply/> document. It queues each JobQueue request as a job under a new GUID and answers QueryInfo with the job's
// progress, which grows by a quarter at each query until the job is COMPLETED; it answers Version, ProfileList (the
// profiles it was started with) and JobStatusList (the job list status that the adaptor asks for) from its jobs. A
// job whose source file name contains "fail" ends in ERROR with a failure text.
// Start: java stubs.devices.RhozetServer [port] (default 1120).
package stubs.devices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Connections are served one at a time on the thread that calls run, so a client that stays
 * connected holds up the next one. The jobs map lives as long as the server; each JobCommand
 * request raises a job's progress by 25 (0, 25, 50, 75, 100). queryInfo then derives the state
 * from that number and the source path: a path containing "fail" turns to ERROR at 50 instead of
 * reaching COMPLETED.
 */
public final class RhozetServer implements Runnable {

    public static final String PROFILE_GUID = "{6AE76905-CDB8-4036-B86D-1A782DA91BBB}";

    private final ServerSocket serverSocket;
    /** Job GUID to [name, progress, source]. */
    private final Map<String, String[]> jobs = new ConcurrentHashMap<>();

    public RhozetServer(int port) throws IOException {
        serverSocket = new ServerSocket(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + answer(readRequest(in)) + "\n");
                out.flush();
            } catch (Exception e) {
                if (!serverSocket.isClosed()) {
                    System.err.println("RhozetServer: " + e);
                }
            }
        }
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private static String readRequest(BufferedReader in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        int spaces = 0;
        while (spaces < 2 && (c = in.read()) >= 0) {
            if (c == ' ') {
                spaces++;
            }
            head.append((char) c);
        }
        int length = Integer.parseInt(head.toString().trim().split(" ")[1]);
        char[] doc = new char[length];
        int read = 0;
        while (read < length) {
            int n = in.read(doc, read, length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return new String(doc, 0, read);
    }

    private String answer(String request) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(request)));
        Element root = doc.getDocumentElement();
        String task = root.getAttribute("TaskType");
        if ("Version".equals(task)) {
            // The version is fixed here, whereas a real Carbon server reports the version it runs.
            return "<Reply Success=\"true\" Version=\"3.17.0\" />";
        }
        if ("JobQueue".equals(task)) {
            Element source = first(root, "Module_0");
            String file = source != null ? source.getAttribute("Filename") : "";
            String guid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
            jobs.put(guid, new String[] { file.replaceAll(".*[\\\\/]", ""), "0", file });
            return "<Reply Success=\"true\" GUID=\"" + guid + "\" />";
        }
        if ("JobCommand".equals(task)) {
            Element command = first(root, "JobCommand");
            String[] job = command != null ? jobs.get(command.getAttribute("GUID")) : null;
            if (job == null) {
                return "<Reply Success=\"false\" Error=\"Job not found\" />";
            }
            int progress = Math.min(100, Integer.parseInt(job[1]) + 25);
            job[1] = String.valueOf(progress);
            return "<Reply Success=\"true\">" + queryInfo("JobInfo", command.getAttribute("GUID"), job) + "</Reply>";
        }
        if ("ProfileList".equals(task)) {
            // The list always holds the one PROFILE_GUID entry, whereas a real Carbon server lists
            // the profiles installed on it.
            return "<Reply Success=\"true\" NrOfProfiles.DWD=\"1\"><ProfileList><Profile GUID=\"" + PROFILE_GUID
                + "\" Name=\"Default\" Category=\"\" Description=\"Default target\" ProfileFlags.DWD=\"0x00000002\" />"
                + "</ProfileList></Reply>";
        }
        if ("JobStatusList".equals(task)) {
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, String[]> e : jobs.entrySet()) {
                list.append(queryInfo("QueryInfo", e.getKey(), e.getValue()));
            }
            return "<Reply><Success>true</Success><JobStatusList TotalNrOfJobs.DWD=\"" + jobs.size() + "\" NrOfJobs.DWD=\""
                + jobs.size() + "\"><Jobs>" + list + "</Jobs></JobStatusList></Reply>";
        }
        return "<Reply Success=\"false\" Error=\"Unknown task " + task + "\" />";
    }

    private static String queryInfo(String element, String guid, String[] job) {
        int progress = Integer.parseInt(job[1]);
        boolean failed = job[2].contains("fail") && progress >= 50;
        String status = failed ? "ERROR" : progress >= 100 ? "COMPLETED" : progress == 0 ? "QUEUED" : "PROCESSING";
        String failures = failed ? "<Failures><Errors><Error_0 Error=\"Cannot decode " + job[2].replace("\"", "")
            + "\" /></Errors></Failures>" : "";
        return "<" + element + " Name=\"" + job[0].replace("\"", "") + "\" GUID=\"" + guid + "\" State=\"" + status
            + "\" Status=\"" + status + "\" Progress.DWD=\"" + progress + "\">" + failures + "</" + element + ">";
    }

    private static Element first(Element root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    public static void main(String[] args) throws IOException {
        RhozetServer server = new RhozetServer(args.length > 0 ? Integer.parseInt(args[0]) : 1120);
        System.out.println("RhozetServer on port " + server.getPort());
        server.run();
    }
}
