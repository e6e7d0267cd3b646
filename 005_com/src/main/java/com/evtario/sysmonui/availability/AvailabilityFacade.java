package com.evtario.sysmonui.availability;

import com.sysavio.workflow.web.util.N2bbException;
import com.sysavio.workflow.web.util.ListPage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads server and host status from availmgr over HTTP and sends it start, stop and move requests.
 * Each read fetches and parses a fresh status document; nothing is cached.
 */
public class AvailabilityFacade {

    private static final Log log = LogFactory.getLog("n2bbLog");
    private static AvailabilityFacade instance;

    /**
     * Private contructor
     */
    private AvailabilityFacade() {
    }

    /**
     * Gets the singleton instance of this class
     *
     * @return AvailabilityFacade
     */
    public static synchronized AvailabilityFacade getInstance() {
        // Created on first use. The method is synchronized so concurrent first calls share one
        // instance.
        if(instance == null) {
            instance = new AvailabilityFacade();
        }
        return instance;
    }

    /**
     * This method returns a single page holding all servers.
     */
    public ListPage getServerPage(int pageNumber) throws N2bbException
    {
        ListPage page =  new ListPage(getServerList(), 1, 1);
        return page;
    }

    /**
     * This method gets the list of servers, sorted by name, including their
     * current host and operation and requested states.
     */
    private List getServerList() throws N2bbException {
        List servers = new ArrayList();

        Document statusXML = getStatusXMLDocument();

        Element root = statusXML.getDocumentElement();

        // getElementsByTagName matches Server elements at any depth below the root, in document
        // order.
        NodeList serverNodes = root.getElementsByTagName("Server");

        for(int i=0; i< serverNodes.getLength();i++) {
            Element server = (Element)serverNodes.item(i);
            // opState and reqState must be integers. A missing attribute reads as "", and parseInt
            // then throws NumberFormatException, which is not wrapped in N2bbException.
            servers.add(new ServerBean(
                server.getAttribute("name"),
                server.getAttribute("curHost"),
                Integer.parseInt(server.getAttribute("opState")),
                Integer.parseInt(server.getAttribute("reqState")),
                server.getAttribute("startOid"),
                server.getAttribute("endOid")));
        }

        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort(servers, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((ServerBean)o1).getName().compareTo(((ServerBean)o2).getName());
            }
        });

        return servers;
    }

    /**
     * This method contacts availmgr, sending requests to start or stop
     * the specified server.
     */
    public void requestServerState(String name, int newReqState) throws N2bbException {
        try {
            // The name is URL-encoded so spaces or '&' cannot break the query string. UTF-8 is
            // always available, so the catch is not expected to run.
            String urlString = "http://availmgr:8001/get?method=setRequestedState&checkName=" +
                URLEncoder.encode(name, "UTF-8") + "&requestedState=" + newReqState;
            // The reply is ignored. A failed request throws from getURLContent.
            getURLContent(urlString);
        } catch(UnsupportedEncodingException e) {
            log.error("", e);
            throw new N2bbException("error.unexpected", e.getMessage());
        }
    }

    /**
     * Gets the server with the given name, or null if the server
     * isn't found on availmgr.
     */
    public ServerBean getServer(String name) throws N2bbException {
        List servers = getServerList();

        return findServer(servers, name);
    }

    /**
     * Returns the first exact, case-sensitive name match, or null.
     */
    private ServerBean findServer(List servers, String name) {
        for(Iterator iterator = servers.iterator(); iterator.hasNext();) {
            ServerBean serverBean = (ServerBean)iterator.next();
            if(serverBean.getName().equals(name)) {
                return serverBean;
            }
        }
        return null;
    }

    /**
     * This method is used to send a request to availmgr to move the
     * specified server to the specified host.
     */
    public void moveServer(String name, String newHost) throws N2bbException {
        try {
            String urlString = "http://availmgr:8001/get?method=moveServer&checkName=" +
                URLEncoder.encode(name, "UTF-8") + "&hostName=" + URLEncoder.encode(newHost, "UTF-8");
            getURLContent(urlString);
        } catch(UnsupportedEncodingException e) {
            log.error("", e);
            throw new N2bbException("error.unexpected", e.getMessage());
        }
    }

    /**
     * Gets the hosts which are available for selection for the given
     * server.
     */
    public List getAvailableHosts(ServerBean server) throws N2bbException {
        // Copied so that removing the current host leaves the list from getHosts untouched.
        List hosts = new ArrayList(getHosts());
        for(Iterator iterator = hosts.iterator(); iterator.hasNext();) {
            HostBean hostBean = (HostBean)iterator.next();
            if(hostBean.getName().equals(server.getHostName())) {
                iterator.remove();
            }
        }
        Collections.sort(hosts, new Comparator(){
            public int compare(Object o1, Object o2) {
                return ((HostBean)o1).getName().compareTo(((HostBean)o2).getName());
            }
        });
        return hosts;
    }

    /**
     * Gets the list of hosts known to availmgr.
     */
    public List getHosts() throws N2bbException {
        List hosts = getHostList();
        return hosts;
    }

    /**
     * This method gets the list of hosts, including their
     * current operation state.
     */
    private List getHostList() throws N2bbException {
        List hosts = new ArrayList();

        Document statusXML = getStatusXMLDocument();

        Element root = statusXML.getDocumentElement();

        NodeList hostNodes = root.getElementsByTagName("Host");

        for(int i=0; i< hostNodes.getLength();i++) {
            Element host = (Element)hostNodes.item(i);
            hosts.add(new HostBean(
                host.getAttribute("name"),
                host.getAttribute("startOid"),
                host.getAttribute("endOid"),
                Integer.parseInt(host.getAttribute("opState"))));
        }

        // Unlike servers, hosts stay in document order.
        return hosts;
    }

    /**
     * Gets the status xml from availmgr as a Document.
     */
    private Document getStatusXMLDocument() throws N2bbException {
        try {
            // A failed fetch, such as an unreachable availmgr, throws the status.io error from
            // getURLContent.
            return getXMLDocument(getURLContent("http://availmgr:8001/get?method=getStatusUI"));
        } catch (ParserConfigurationException e) {
            log.error("", e);
            throw new N2bbException("sysmonui.error.status.xml");
        } catch (SAXException e) {
            log.error("", e);
            throw new N2bbException("sysmonui.error.status.xml");
        } catch (IOException e) {
            log.error("", e);
            throw new N2bbException("sysmonui.error.status.io");
        }
    }

    /**
     * Returns the content of a URL as a String.
     */
    private String getURLContent(String urlString) throws N2bbException {
        // Content that is not a stream is logged and yields ""; a failed fetch throws.
        String response = "";
        BufferedReader reader = null;
        try {
            URL url = new URL(urlString);

            Object content = url.getContent();
            if(content instanceof InputStream) {
                reader = new BufferedReader(new InputStreamReader((InputStream)content, "UTF-8"));
                String s;
                while((s = reader.readLine()) != null) {
                    // Lines are joined with no separator, so line breaks are dropped before
                    // parsing.
                    response += s;
                }
                response = response.trim();

                log.debug("response = " + response);
            } else {
                log.error("Got unknown URL content type: " + content.getClass());
            }

        } catch(Exception e) {
            log.error("", e);
            throw new N2bbException("sysmonui.error.status.io");
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch(IOException e) {
                    log.error("", e);
                }
            }
        }
        return response;
    }

    /**
     * Returns a XML Document built from an InputStream containing an XML stream.
     */
    private static Document getXMLDocument(InputStream xml) throws ParserConfigurationException, SAXException, IOException {
        return getDocumentBuilder().parse(xml);
    }

    /**
     * Returns a XML Document built from a String containing XML content.
     */
    private static Document getXMLDocument(String xmlString) throws ParserConfigurationException, SAXException, IOException {
        return getXMLDocument(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
    }

    /**
     * Returns a new, non-validating DocumentBuilder that does not resolve
     * external entities.
     */
    private static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        // A new factory is made for each call. External entities and the external DTD are not
        // loaded, so parsing uses only the fetched text. setFeature throws
        // ParserConfigurationException if the parser lacks one of these features.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

        documentBuilderFactory.setValidating(false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        documentBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        return documentBuilder;
    }
}
