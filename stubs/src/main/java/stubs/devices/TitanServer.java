// Stand-in for the Titan File transcoder, a device that cannot run here. It is a BEEP listener (RFC 3080 over TCP,
// RFC 3081) that offers one profile, on which the Titan File adaptor sends its requests, each answered with one RPY:
// <job_merge uuid='..' name='..' preset='..'><input>..</input><output>..</output></job_merge> queues a job and
// answers <reply code='ok' text='job queued'/> (code 'error' for a uuid already queued); <job_get_update uuid='..'/>
// answers <job_update uuid='..' percent='..' state='..'/>, the job going from 'pending' through 'encoding' (its
// percent growing by half at each update) to 'complete', or to 'error' with an error text for an input file name
// containing "fail"; an unknown uuid is answered <reply code='not_found' text='..'/>. Channel start and close on
// channel 0 are answered as the protocol asks.
// Start: java stubs.devices.TitanServer [port] (default 10110).
package stubs.devices;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Each accepted connection gets its own daemon thread running serve, whose per-session seqnos map
 * holds the next outgoing sequence number of each channel. All sessions share jobs, so one session
 * can query a job another queued. A job moves only on job_get_update: the first update answers 0
 * 'encoding', the next 50, then 100 'complete', or 'error' from 50 on for a failing input.
 */
public final class TitanServer implements Runnable {

    public static final String PROFILE = "http://localhost/beep/titanfile";

    private static final Pattern START = Pattern.compile("<start[^>]*\\snumber\\s*=\\s*['\"](\\d+)['\"]");
    private static final Pattern CLOSE = Pattern.compile("<close[^>]*\\snumber\\s*=\\s*['\"](\\d+)['\"]");

    private final ServerSocket serverSocket;
    /** Job uuid to [input, percent, state]. */
    private final Map<String, String[]> jobs = new ConcurrentHashMap<>();

    public TitanServer(int port) throws IOException {
        serverSocket = new ServerSocket(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "titan-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.err.println("TitanServer: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        Map<Integer, Long> seqnos = new HashMap<>();
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            send(out, seqnos, "RPY", 0, 0, "application/beep+xml", "<greeting>\r\n<profile uri='" + PROFILE + "' />\r\n</greeting>\r\n");
            String header;
            while ((header = readLine(in)) != null) {
                String[] f = header.trim().split(" ");
                // SEQ frames are skipped and none is ever sent, so no RFC 3081 receive window is
                // kept, unlike a conforming BEEP peer.
                if ("SEQ".equals(f[0])) {
                    continue;
                }
                int channel = Integer.parseInt(f[1]);
                int msgno = Integer.parseInt(f[2]);
                byte[] payload = readBytes(in, Integer.parseInt(f[5]));
                readLine(in);
                if (!"MSG".equals(f[0])) {
                    continue;
                }
                // The continuation flag in f[3] is not read, so each frame is handled as a whole
                // message, while RFC 3080 lets a message span several frames marked '*'.
                String body = body(payload);
                if (channel == 0) {
                    Matcher start = START.matcher(body);
                    Matcher close = CLOSE.matcher(body);
                    if (start.find()) {
                        // Any start is accepted and answered with PROFILE, whatever profile it
                        // names, whereas RFC 3080 has the listener refuse a start that offers no
                        // profile it supports.
                        seqnos.put(Integer.parseInt(start.group(1)), 0L);
                        send(out, seqnos, "RPY", 0, msgno, "application/beep+xml", "<profile uri='" + PROFILE + "' />\r\n");
                    } else if (close.find()) {
                        send(out, seqnos, "RPY", 0, msgno, "application/beep+xml", "<ok />\r\n");
                        if ("0".equals(close.group(1))) {
                            return;
                        }
                    } else {
                        send(out, seqnos, "ERR", 0, msgno, "application/beep+xml", "<error code='501'>unknown request</error>\r\n");
                    }
                } else {
                    send(out, seqnos, "RPY", channel, msgno, "application/xml", answer(body));
                }
            }
        } catch (Exception e) {
            if (!serverSocket.isClosed()) {
                System.err.println("TitanServer session: " + e);
            }
        }
    }

    private String answer(String request) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(request))).getDocumentElement();
        String uuid = root.getAttribute("uuid");
        if ("job_merge".equals(root.getTagName())) {
            String input = root.getElementsByTagName("input").getLength() > 0 ? root.getElementsByTagName("input").item(0).getTextContent() : "";
            if (jobs.putIfAbsent(uuid, new String[] { input, "0", "pending" }) != null) {
                return "<reply code='error' text='job " + uuid + " exists' />";
            }
            return "<reply code='ok' text='job queued' />";
        }
        if ("job_get_update".equals(root.getTagName())) {
            String[] job = jobs.get(uuid);
            if (job == null) {
                return "<reply code='not_found' text='no job " + uuid + "' />";
            }
            int percent = "pending".equals(job[2]) ? 0 : Math.min(100, Integer.parseInt(job[1]) + 50);
            boolean failed = job[0].contains("fail") && percent >= 50;
            job[1] = String.valueOf(percent);
            job[2] = failed ? "error" : percent >= 100 ? "complete" : "encoding";
            return "<job_update uuid='" + uuid + "' percent='" + percent + "' state='" + job[2] + "'"
                + (failed ? " error='cannot decode input'" : "") + " />";
        }
        return "<reply code='unknown_request' text='" + root.getTagName() + "' />";
    }

    private static void send(OutputStream out, Map<Integer, Long> seqnos, String type, int channel, int msgno,
            String contentType, String body) throws IOException {
        byte[] payload = ("Content-Type: " + contentType + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8);
        long seqno = seqnos.getOrDefault(channel, 0L);
        out.write((type + " " + channel + " " + msgno + " . " + seqno + " " + payload.length + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(payload);
        out.write("END\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        seqnos.put(channel, seqno + payload.length);
    }

    private static String body(byte[] payload) {
        String text = new String(payload, StandardCharsets.UTF_8);
        int split = text.indexOf("\r\n\r\n");
        return split >= 0 ? text.substring(split + 4) : text.startsWith("\r\n") ? text.substring(2) : text;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                String s = new String(line.toByteArray(), StandardCharsets.US_ASCII);
                return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
            }
            line.write(b);
        }
        return null;
    }

    private static byte[] readBytes(InputStream in, int size) throws IOException {
        byte[] data = new byte[size];
        int off = 0;
        while (off < size) {
            int n = in.read(data, off, size - off);
            if (n < 0) {
                throw new IOException("connection closed inside a frame");
            }
            off += n;
        }
        return data;
    }

    public static void main(String[] args) throws IOException {
        TitanServer server = new TitanServer(args.length > 0 ? Integer.parseInt(args[0]) : 10110);
        System.out.println("TitanServer on port " + server.getPort());
        server.run();
    }
}
