/*
 * Talks to an availability manager over HTTP GET at BASE_URL: the status command returns XML that
 * is parsed into ServerBean and HostBean lists, and the setRequestedState and moveServer commands
 * send changes whose response text is read and discarded. Nothing is cached, so each list, lookup
 * or host query fetches and parses the status document again. One instance is created lazily
 * behind a synchronized getInstance and holds no state. Fetch and parse failures are logged and
 * rethrown as N2bbException carrying a message key.
 */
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

public class AvailabilityFacade
{
  private static final Log log = LogFactory.getLog("n2bbLog");
  /** Base URL of the availability manager; the system property "AvailabilityFacade.URL" overrides it. */
  private static final String BASE_URL = System.getProperty("AvailabilityFacade.URL", "http://availmgr:8001");
  private static AvailabilityFacade instance;

  private AvailabilityFacade()
  {
  }

  public static synchronized AvailabilityFacade getInstance()
  {
    if (instance == null)
    {
      instance = new AvailabilityFacade();
    }
    return instance;
  }

  public ListPage getServerPage(int pageNumber) throws N2bbException
  {
    // Wraps the whole server list, fetched and sorted anew, in one ListPage.
    return new ListPage(getServerList(), 1, 1);
  }

  private List getServerList() throws N2bbException
  {
    List servers = new ArrayList();
    Document statusXML = getStatusXMLDocument();
    Element root = statusXML.getDocumentElement();
    // getElementsByTagName matches Server elements at any depth below the root, in document order.
    NodeList serverNodes = root.getElementsByTagName("Server");
    for (int i = 0; i < serverNodes.getLength(); i++)
    {
      Element server = (Element) serverNodes.item(i);
      // A missing opState or reqState attribute reads as an empty string, so Integer.parseInt
      // throws an unchecked NumberFormatException rather than N2bbException.
      servers.add(new ServerBean(server.getAttribute("name"), server.getAttribute("curHost"),
                                 Integer.parseInt(server.getAttribute("opState")),
                                 Integer.parseInt(server.getAttribute("reqState")),
                                 server.getAttribute("startOid"),
                                 server.getAttribute("endOid")));
    }
    Collections.sort(servers, new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        // Orders by name with String.compareTo, which is case-sensitive, so "B" sorts before "a".
        return ((ServerBean) o1).getName().compareTo(((ServerBean) o2).getName());
      }
    });
    return servers;
  }

  public void requestServerState(String name, int newReqState) throws N2bbException
  {
    try
    {
      // Only the name is URL encoded and the state is a plain int; for name "db 1" and state 2 the
      // query ends in checkName=db+1&requestedState=2.
      String urlString = BASE_URL + "/get?method=setRequestedState&checkName=" +
                         URLEncoder.encode(name, "UTF-8") +
                         "&requestedState=" + newReqState;
      // The response body is discarded; only a failed fetch surfaces, as sysmonui.error.status.io
      // from getURLContent.
      getURLContent(urlString);
    }
    catch (UnsupportedEncodingException e)
    {
      log.error("", e);
      throw new N2bbException("error.unexpected", e.getMessage());
    }
  }

  public ServerBean getServer(String name) throws N2bbException
  {
    // Looks up by exact, case-sensitive name in a freshly fetched list and returns null when no
    // server matches.
    return findServer(getServerList(), name);
  }

  private ServerBean findServer(List servers, String name)
  {
    for (Iterator iterator = servers.iterator(); iterator.hasNext();)
    {
      ServerBean serverBean = (ServerBean) iterator.next();
      if (serverBean.getName().equals(name))
      {
        return serverBean;
      }
    }
    return null;
  }

  public void moveServer(String name, String newHost) throws N2bbException
  {
    try
    {
      String urlString = BASE_URL + "/get?method=moveServer&checkName=" +
                         URLEncoder.encode(name, "UTF-8") +
                         "&hostName=" + URLEncoder.encode(newHost, "UTF-8");
      getURLContent(urlString);
    }
    catch (UnsupportedEncodingException e)
    {
      log.error("", e);
      throw new N2bbException("error.unexpected", e.getMessage());
    }
  }

  public List getAvailableHosts(ServerBean server) throws N2bbException
  {
    // Copies the host list, drops every host whose name equals the server's current host, and
    // sorts the rest by name; hosts b, a, c with the server on a give b, c.
    List hosts = new ArrayList(getHosts());
    for (Iterator iterator = hosts.iterator(); iterator.hasNext();)
    {
      HostBean hostBean = (HostBean) iterator.next();
      if (hostBean.getName().equals(server.getHostName()))
      {
        iterator.remove();
      }
    }
    Collections.sort(hosts, new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        return ((HostBean) o1).getName().compareTo(((HostBean) o2).getName());
      }
    });
    return hosts;
  }

  public List getHosts() throws N2bbException
  {
    List hosts = getHostList();
    return hosts;
  }

  private List getHostList() throws N2bbException
  {
    List hosts = new ArrayList();
    Document statusXML = getStatusXMLDocument();
    Element root = statusXML.getDocumentElement();
    NodeList hostNodes = root.getElementsByTagName("Host");
    for (int i = 0; i < hostNodes.getLength(); i++)
    {
      Element host = (Element) hostNodes.item(i);
      // opState is parsed like the server states, so a missing attribute throws
      // NumberFormatException here too.
      hosts.add(new HostBean(host.getAttribute("name"),
                             host.getAttribute("startOid"),
                             host.getAttribute("endOid"),
                             Integer.parseInt(host.getAttribute("opState"))));
    }
    return hosts;
  }

  private Document getStatusXMLDocument() throws N2bbException
  {
    try
    {
      // A failed fetch is reported by getURLContent as the io error.
      return getXMLDocument(getURLContent(BASE_URL + "/get?method=getStatusUI"));
    }
    catch (ParserConfigurationException e)
    {
      // Parser configuration and SAX errors share the xml key, while I/O during parsing maps to
      // the io key.
      log.error("", e);
      throw new N2bbException("sysmonui.error.status.xml");
    }
    catch (SAXException e)
    {
      log.error("", e);
      throw new N2bbException("sysmonui.error.status.xml");
    }
    catch (IOException e)
    {
      log.error("", e);
      throw new N2bbException("sysmonui.error.status.io");
    }
  }

  /**
   * Read the content of the url
   */
  private String getURLContent(String urlString) throws N2bbException
  {
    // Returns an empty string when the content is not a stream; a failed fetch throws.
    String response = "";
    BufferedReader reader = null;
    try
    {
      // Any failure here, a malformed URL included, is turned into sysmonui.error.status.io by the
      // catch below.
      URL url = new URL(urlString);
      Object content = url.getContent();
      if (content instanceof InputStream)
      {
        reader = new BufferedReader(new InputStreamReader((InputStream) content, "UTF-8"));
        String s;
        while ((s = reader.readLine()) != null)
        {
          // Lines are joined with no separator, so line breaks in the response are dropped before
          // trimming.
          response += s;
        }
        response = response.trim();
        log.debug("response = " + response);
      }
      else
      {
        log.error("Got unknown URL content type: " + content.getClass());
      }
    }
    catch (Exception e)
    {
      log.error("", e);
      throw new N2bbException("sysmonui.error.status.io");
    }
    finally
    {
      // Closing the reader also closes the stream returned by getContent; a close failure is only
      // logged.
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (IOException e)
        {
          log.error("", e);
        }
      }
    }
    return response;
  }

  private static Document getXMLDocument(InputStream xml) throws ParserConfigurationException, SAXException, IOException
  {
    return getDocumentBuilder().parse(xml);
  }

  private static Document getXMLDocument(String xmlString) throws ParserConfigurationException, SAXException, IOException
  {
    // The text is re-encoded as UTF-8 before parsing. The reader above decoded it as UTF-8.
    return getXMLDocument(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
  }

  /**
   * A new factory and builder are made for each parse, so no parser instance is shared between
   * calls.
   */
  private static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException
  {
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    documentBuilderFactory.setValidating(false);
    // Do not resolve external entities or DTDs from the fetched document
    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    documentBuilderFactory.setExpandEntityReferences(false);
    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
    return documentBuilder;
  }

}
