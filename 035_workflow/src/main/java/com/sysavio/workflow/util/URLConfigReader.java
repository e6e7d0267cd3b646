package com.sysavio.workflow.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Simple class to read the URL Configuration XML and provide
 * access to the values.
 */
final class URLConfigReader {

    /** The Logger to use for this class. */
    private static final Logger LOGGER = Logger.getLogger(URLConfigReader.class);

    /** XPATH query for the application host name value */
    private static final String APP_HOST_NAME_XPATH = "/urlconfig/@applicationHostName";

    /** XPATH query for the list of all URLs to load up */
    private static final String URL_XPATH = "/urlconfig/url";

    /** This should reflect the value of the default protocol for every URL */
    private static final String DEFAULT_PROTOCOL = "http";

    /**
     * Convienience method to read the given file and pass back the Map of URLs
     * loaded from the config file.
     *
     * @param file The URL Config file to load.
     *
     * @return Map of URLs keyed by their names.
     *
     * @throws IOException
     *             Thrown if the file cannot be loaded.
     */
    public static Map<String, String> read(final File file)
            throws IOException {

        // url entries sharing a name overwrite earlier ones in the map.
        HashMap<String, String> urlMap = new HashMap<String, String>();
        Document configDocument = loadDocument(file);
        loadURLs(urlMap, configDocument);
        return urlMap;
    }

    /**
     * Load the XML Config file into a Document for use.
     *
     * @param file The URL Config file to load.
     */
    private static Document loadDocument(File file) {

        Document document = null;

        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Keeps the parser from loading files or URLs named by external entity declarations. A
            // parser that lacks either feature fails here, and the failure is rethrown unchecked
            // below.
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();

            InputStream stream = null;
            try {
                stream = new FileInputStream(file);
                document = docBuilder.parse(stream);
            }
            finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                }
                catch (Exception ex) {
                    LOGGER.warn("Failed to close the input stream for file: " + file.getAbsolutePath());
                }
            }
        }
        catch (Exception ex) {
            throw new RuntimeException("Failed to load url configuration file: "
                    + file.getAbsolutePath() + " into an XML document.", ex);
        }
        return document;
    }

    /**
     * Load the list of URLs from the source document. If the source
     * document does not follow the expected layout,
     * then this will probably fail.
     *
     * @param urlMap The Map to load into.
     * @param document The Data source
     */
    private static void loadURLs(final Map<String, String> urlMap, final Document document)
            throws IOException {

        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();

        try {
            // Resolve the application host name configured in the document.
            String hostName = (String) xpath.evaluate(APP_HOST_NAME_XPATH, document);
            hostName = HostnameResolver.resolveLocalName(hostName);

            // For each URL defined in the config file, build the URL
            // from its text values and store it under its name.
            NodeList nodes = (NodeList) xpath.evaluate(URL_XPATH, document,
                    XPathConstants.NODESET);
            for (int index = 0; index < nodes.getLength(); index++) {
                Node node = nodes.item(index);

                // Pull out each piece and store away.
                String name = xpath.evaluate("name", node);
                String protocol = xpath.evaluate("protocol", node);
                if (isValueBlank(protocol)) {
                    protocol = DEFAULT_PROTOCOL;
                }
                String host = xpath.evaluate("host", node);
                if (isValueBlank(host)) {
                    // The default will be the application host name value
                    host = hostName;
                }
                String portValue = xpath.evaluate("port", node);
                int port = -1;
                if (!isValueBlank(portValue)) {
                    // A non-numeric port throws NumberFormatException, which is not caught here
                    // and escapes read.
                    port = Integer.parseInt(portValue.trim());
                }
                // relativePath is appended directly after host and port, so it needs a leading "/"
                // to form a separate path.
                String filePath = xpath.evaluate("relativePath", node);

                // An unknown protocol throws MalformedURLException, an IOException, which
                // propagates from read.
                String url = new URL(protocol, host, port, filePath).toExternalForm();
                String updatedUrl = HostnameResolver.replaceURLWithIP(url); 
                urlMap.put(name, updatedUrl);
                LOGGER.debug("IP for "+name+" is "+updatedUrl);
            }
        }
        catch (XPathException ex) {
            throw new RuntimeException("Failed to parse URL configuration XML document", ex);
        }
    }

    /**
     * Check if the supplied value is <code>null</code> or blank.
     *
     * @return <code>true</code> if the value is <code>null</code> or blank.
     *     <code>false</code> means that there is some real value as a String
     *     and it is not blank.
     */
    private static boolean isValueBlank(String value) {
        // A whitespace-only value counts as blank.
        return (value == null || value.trim().length() == 0);
    }
}
