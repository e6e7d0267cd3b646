package com.sysavio.workflow.util;

import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the URLs described by a configuration file into an internal map.
 * From the configuration file, the local application host name property is also retrieved and set
 * to be used to resolve any relative
 * URLs. This is also used to replace host names with their IP addresses.
 * Resolves any host names and replaces them with their IP addresses.
 * Internal class to this package as other packages should only be using the main URL Configuration class
 */
final class URLConfigReader {

    private static final Logger LOGGER = Logger.getLogger(URLConfigReader.class);
    private static final String APP_HOST_NAME_XPATH = "/urlconfig/@applicationHostName";
    private static final String URL_XPATH = "/urlconfig/url";
    private static final String DEFAULT_PROTOCOL = "http";

    /**
     * Generates a map based on name to URL from the provided file
     * @param file file to read for URL configuration
     * @return Map from name to URL for the configuration found in the provided file
     * @throws IOException if the file could not be read
     */
    public static Map<String, String> read(File file) throws IOException {
        Map<String, String> urlMap = new HashMap<>();
        Document configDocument = loadDocument(file);
        loadURLs(urlMap, configDocument);
        return urlMap;
    }

    /**
     * Load failures are wrapped with the file path as unchecked exceptions, not IOException.
     */
    private static Document loadDocument(File file) {
        try {
            return XMLDocumentUtility.loadFile(file);
        } catch (Exception e) {
            throw new RuntimeException("Failed to load url configuration file: " + file.getAbsolutePath()
                    + " into an XML document.", e);
        }
    }

    private static void loadURLs(Map<String, String> urlMap, Document document) throws IOException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            // Resolved once, and used for every entry that has no host of its own.
            String hostName = HostnameResolver.resolveLocalName(xpath.evaluate(APP_HOST_NAME_XPATH, document));
            NodeList nodes = (NodeList) xpath.evaluate(URL_XPATH, document, XPathConstants.NODESET);
            for (int index = 0; index < nodes.getLength(); index++) {
                Node node = nodes.item(index);
                // A repeated name overwrites the earlier entry in the map.
                String name = xpath.evaluate("name", node);
                String protocol = xpath.evaluate("protocol", node);
                // Null, empty or whitespace-only values fall back to the default, http.
                if (isValueBlank(protocol)) {
                    protocol = DEFAULT_PROTOCOL;
                }
                String host = xpath.evaluate("host",  node);
                if (isValueBlank(host)) {
                    host = hostName;
                }
                String portValue = xpath.evaluate("port", node);
                // -1 makes URL omit the port, so the scheme default applies. " 8080 " gives 8080.
                // Non-numeric text throws NumberFormatException to the caller.
                int port = isValueBlank(portValue) ? -1 : Integer.parseInt(portValue.trim());
                // Used verbatim after host and port; no separator is added.
                String filePath = xpath.evaluate("relativePath", node);
                // An unknown protocol throws MalformedURLException, which leaves read as an
                // IOException.
                URL url = new URL(protocol, host, port, filePath);
                // The host in the final string is replaced by its IP address before storing.
                String updatedUrl = HostnameResolver.replaceURLWithIP(url.toExternalForm());
                urlMap.put(name, updatedUrl);
                LOGGER.debug("IP for " + name + " is " + updatedUrl);
            }
        } catch (XPathException e) {
            // XPath errors become unchecked, unlike I/O errors from URL building.
            throw new RuntimeException("Failed to parse URL configuration XML document", e);
        }
    }

    private static boolean isValueBlank(String value) {
        return value == null || value.trim().length() == 0;
    }
}
