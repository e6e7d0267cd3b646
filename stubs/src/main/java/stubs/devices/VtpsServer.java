// Stand-in for the DirecTV VTPS, a host that cannot run here. It speaks the line protocol of the VTPS dispatcher over
// TCP: each line it is sent is answered with one "NNN text" line, "PING" with "100 PONG" and anything else with
// "500 Unknown command <line>"; a line "STATUS <text>" is answered with the status line "401 <text>", as the VTPS
// reports a job's progress, and "QUIT" with "500 Disconnect" before the connection is closed. A job request
// "start <channel> <broadcast material id> <house material id>", as the CMS sends it, is answered "183 Successful
// command completion", and the job's progress "401|<house material id>: 50% Complete." and then 100% goes to every
// open connection.
// Start: java stubs.devices.VtpsServer [port] (default 7000).
package stubs.devices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VtpsServer implements Runnable {

    private final ServerSocket serverSocket;
    /** The open connections, to which the progress of a job goes. */
    private final List<PrintWriter> clients = new CopyOnWriteArrayList<>();

    public VtpsServer(int port) throws IOException {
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
                Thread t = new Thread(() -> serve(socket), "vtps-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.err.println("VtpsServer: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            clients.add(out);
            try {
                answer(in, out);
            } finally {
                clients.remove(out);
            }
        } catch (IOException e) {
            System.err.println("VtpsServer connection: " + e);
        }
    }

    private void answer(BufferedReader in, PrintWriter out) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            String command = line.trim();
            if ("PING".equals(command)) {
                out.println("100 PONG");
            } else if (command.startsWith("STATUS ")) {
                out.println("401 " + command.substring("STATUS ".length()));
            } else if (command.startsWith("start ") && command.split(" +").length == 4) {
                out.println("183 Successful command completion");
                String house = command.split(" +")[3];
                for (int percent = 50; percent <= 100; percent += 50) {
                    for (PrintWriter client : clients) {
                        client.println("401|" + house + ": " + percent + "% Complete.");
                    }
                }
            } else if ("QUIT".equals(command)) {
                out.println("500 Disconnect");
                return;
            } else {
                out.println("500 Unknown command " + command);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        VtpsServer server = new VtpsServer(args.length > 0 ? Integer.parseInt(args[0]) : 7000);
        System.out.println("VtpsServer on port " + server.getPort());
        server.run();
    }
}
