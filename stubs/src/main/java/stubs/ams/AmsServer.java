// Stand-in for the AMS (Asset Management System) server to which com.sysavio.amsadi.AMSADIManager provisions VOD
// packages: the AMS is a host that cannot run here. It takes one request line a connection (tab-separated:
// PROVISION, ADI version, ADI VOD spec version, FTP server (host or host:port), FTP user, FTP password, path of ADI.XML, provider id,
// package asset id), reads the package's ADI.XML from the FTP server, checks that its provider id and package asset
// id are those of the request and that every content file it names is in the package folder, keeps the package as
// provisioned and answers "OK <asset id>", else "ERROR <reason>".
// Start: java stubs.ams.AmsServer [port] (setting ams.port, default 5000).
package stubs.ams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class AmsServer implements Runnable {

    private final ServerSocket serverSocket;
    /** Provisioned packages: package asset id to the ADI path it came from. */
    private final Map<String, String> packages = new ConcurrentHashMap<>();

    public AmsServer(int port) throws IOException {
        serverSocket = new ServerSocket(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public Map<String, String> getPackages() {
        return packages;
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                String request = in.readLine();
                String answer;
                try {
                    answer = "OK " + provision(request);
                } catch (Exception e) {
                    answer = "ERROR " + e.getMessage();
                }
                System.out.println("AMS: " + (request == null ? "" : request.split("\t")[0]) + " -> " + answer);
                out.write(answer + "\n");
                out.flush();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.err.println("AMS: " + e);
                }
            }
        }
    }

    private String provision(String request) throws Exception {
        List<String> f = request == null ? Arrays.<String>asList() : Arrays.asList(request.split("\t", -1));
        if (f.size() != 9 || !"PROVISION".equals(f.get(0))) {
            throw new IllegalArgumentException("bad request");
        }
        String host = f.get(3), user = f.get(4), password = f.get(5), adiPath = f.get(6), providerId = f.get(7), assetId = f.get(8);
        FTPClient ftp = new FTPClient();
        try {
            String[] server = host.split(":");
            ftp.connect(server[0], server.length > 1 ? Integer.parseInt(server[1]) : 21);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)) {
                throw new IllegalStateException("FTP login to " + host + " refused");
            }
            ftp.enterLocalPassiveMode();
            Document adi;
            try (InputStream is = ftp.retrieveFileStream(adiPath)) {
                if (is == null) {
                    throw new IllegalStateException("no " + adiPath + " on " + host);
                }
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                adi = factory.newDocumentBuilder().parse(is);
            }
            ftp.completePendingCommand();
            Element ams = firstChild(firstChild(adi.getDocumentElement(), "Metadata"), "AMS");
            if (ams == null || !providerId.equals(ams.getAttribute("Provider_ID")) || !assetId.equals(ams.getAttribute("Asset_ID"))) {
                throw new IllegalStateException("ADI does not describe package " + providerId + "/" + assetId);
            }
            String dir = adiPath.substring(0, adiPath.lastIndexOf('/') + 1);
            List<String> names = Arrays.asList(ftp.listNames(dir.isEmpty() ? "." : dir));
            NodeList contents = adi.getElementsByTagName("Content");
            for (int i = 0; i < contents.getLength(); i++) {
                String file = ((Element) contents.item(i)).getAttribute("Value");
                if (!names.contains(file) && !names.contains(dir + file)) {
                    throw new IllegalStateException("content file " + file + " missing from " + dir);
                }
            }
            packages.put(assetId, adiPath);
            return assetId;
        } finally {
            if (ftp.isConnected()) {
                ftp.disconnect();
            }
        }
    }

    private static Element firstChild(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        NodeList children = parent.getElementsByTagName(name);
        return children.getLength() == 0 ? null : (Element) children.item(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("ams.port", 5000);
        AmsServer server = new AmsServer(port);
        System.out.println("AMS stand-in listening on port " + server.getPort());
        server.run();
    }
}
