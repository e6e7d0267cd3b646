// Stand-in for the DirecTV CMS, a host that cannot run here. It takes what the CMS dispatcher sends: a SOAP 1.1
// envelope POSTed over HTTP with a SOAPAction header, optionally as a multipart message with an attachment (SwA).
// It answers a SOAP envelope built from the body's first element, as the program's own CMS stub does: a WFSMessage
// comes back as an ack that keeps only its house and broadcast material ids; any other element <x> comes back as
// <x-ack> with its attributes (and, for bbv:asset-metadata, its content). The attachment's size is answered in the
// attribute attachment-size. A body without an element is answered with a SOAP fault.
// Start: java stubs.devices.CmsServer [port] (default 7100); the CMS messages' adaptor.xml names its URL.
package stubs.devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sysavio.workflow.webservice.stub.WFSMessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class CmsServer {

    private final HttpServer server;

    public CmsServer(int port) throws IOException {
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
        byte[] answer;
        int status = 200;
        try {
            MimeHeaders headers = new MimeHeaders();
            headers.addHeader("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            SOAPMessage request = MessageFactory.newInstance().createMessage(headers, exchange.getRequestBody());
            SOAPMessage reply = MessageFactory.newInstance().createMessage();
            Element sent = firstElement(request.getSOAPBody());
            if (sent == null) {
                reply.getSOAPBody().addFault().setFaultString("The request body holds no message");
                status = 500;
            } else {
                Element ack = answer(sent);
                Iterator<?> attachments = request.getAttachments();
                if (attachments.hasNext()) {
                    ack.setAttribute("attachment-size", String.valueOf(size((AttachmentPart) attachments.next())));
                }
                reply.getSOAPBody().addDocument(ack.getOwnerDocument());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            reply.writeTo(out);
            answer = out.toByteArray();
        } catch (Exception e) {
            status = 400;
            answer = String.valueOf(e.getMessage()).getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(answer);
        }
    }

    private static Element answer(Element sent) throws Exception {
        Document in = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        in.appendChild(in.importNode(sent, true));
        WFSMessageHandler wfs = new WFSMessageHandler();
        if (wfs.isWFSMessage(in)) {
            return wfs.makeWFSResponseDocument(in).getDocumentElement();
        }
        Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element ack = out.createElement(sent.getNodeName() + "-ack");
        NamedNodeMap attributes = sent.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            ack.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        if ("bbv:asset-metadata".equals(sent.getNodeName())) {
            for (Node child = sent.getFirstChild(); child != null; child = child.getNextSibling()) {
                ack.appendChild(out.importNode(child, true));
            }
        }
        out.appendChild(ack);
        return ack;
    }

    private static Element firstElement(SOAPBody body) {
        for (Node child = body.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        return null;
    }

    private static long size(AttachmentPart attachment) throws Exception {
        long size = 0;
        try (InputStream in = attachment.getDataHandler().getInputStream()) {
            for (byte[] buffer = new byte[4096]; ; ) {
                int read = in.read(buffer);
                if (read < 0) {
                    return size;
                }
                size += read;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        CmsServer cms = new CmsServer(args.length > 0 ? Integer.parseInt(args[0]) : 7100);
        cms.start();
        System.out.println("CMS stand-in on port " + cms.getPort());
    }
}
