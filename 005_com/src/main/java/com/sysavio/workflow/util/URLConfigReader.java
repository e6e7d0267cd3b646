package com.sysavio.workflow.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is used to read the configuration that
 *  contains all URLs to applications and tools required by the
 *  Workflow System.
 *
 */
final class URLConfigReader {

  private static final Logger logger = Logger.getLogger(URLConfigReader.class);

  //root elements
  private static final String APP_HOST_NAME_XPATH = "/urlconfig/@applicationHostName";
  private static final String URL_XPATH = "/urlconfig/url";

  //property keys
  private static final String APP_HOST_NAME_PROPERTY  = "application.hostName";

  private static final String DEFAULT_PROTOCOL = "http";



  /**
   * This method loads the URL configuration file and
   *  returns a map of key/value pairs where key is
   *  name of url in the configuration file
   *  and value is the path for that url. In addition, the key:
   *  "application.hostName" is added to the map with a value
   *  that represents the host name of the Web App.
   * @param file The URL configuration file
   * @return The Map of URL key/value pairs.
   */
  public static Map<String, String> read(File file) {
    Map<String, String> urlMap = new HashMap<String, String>();

    Document configDocument = loadDocument(file);
    loadURLs(urlMap, configDocument);

    return urlMap;
  }




  /**
   * Entity expansion and external DTD loading are switched off before parsing. An unsupported
   * feature fails here and is wrapped below.
   */
  private static Document loadDocument(File file) {
    Document document = null;

    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      //do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();

      InputStream stream = null;

      try {
        stream = new FileInputStream(file);
        document = builder.parse(stream);
      }
      finally {
        if(stream != null) {
          try{
            stream.close();
          }
          catch(Exception e) {
            logger.warn("Failed to close the input stream for file: "
                        + file.getAbsolutePath());
          }
        }
      }
    }
    catch(Exception e) {
      // Any failure, a missing file included, becomes a RuntimeException. That makes
      // ApplicationProperties construction fail too.
      throw new RuntimeException(
                  "Failed to load url configuration file: " + file.getAbsolutePath()
                  + " into an XML document.", e);
    }

    return document;
  }






  private static void loadURLs(Map<String,String> urlMap, Document document) {
    XPath xpath = XPathFactory.newInstance().newXPath();
    String hostName = null;

    try {
      // A missing attribute evaluates to an empty string, not null.
      hostName = xpath.evaluate(APP_HOST_NAME_XPATH, document);
      urlMap.put(APP_HOST_NAME_PROPERTY, hostName);

      NodeList nodes = (NodeList) xpath.evaluate(URL_XPATH, document, XPathConstants.NODESET);

      String name;
      String portValue;
      int port;
      String protocol;
      String host;
      String filePath;
      String url;


      // Entries are processed in document order. A later entry with the same name overwrites an
      // earlier one.
      for(int index = 0; index < nodes.getLength(); index++) {

        Node node = nodes.item(index);

        name = xpath.evaluate("name", node);

        protocol = xpath.evaluate("protocol", node);
        if(isValueBlank(protocol)) {
          protocol = DEFAULT_PROTOCOL;
        }

        host = xpath.evaluate("host", node);
        // A blank host falls back to the applicationHostName attribute.
        if(isValueBlank(host)) {
          host = hostName;
        }

        portValue = xpath.evaluate("port", node);
        if(isValueBlank(portValue)) {
          // -1 tells URL to use the protocol's default port and leave it out of the text.
          port = -1;
        }
        else {
          // A non-numeric port aborts the whole read.
          port = Integer.parseInt(portValue.trim());
        }

        filePath = xpath.evaluate("relativePath", node);
       
        url = new URL(protocol, host, port, filePath).toExternalForm();
        // Every host must resolve at load time. One unresolvable host fails the whole
        // configuration.
        url = HostnameResolver.replaceURLWithIP(url);
        urlMap.put(name, url);
      }
    }
    catch(Exception e) {
      throw new RuntimeException("Failed to parse URL configuration XML document.", e);
    }
  }



  private static boolean isValueBlank(String value) {
    if((value == null) || (value.trim().length() == 0)) {
      return true;
    }
    else {
      return false;
    }
  }
}
