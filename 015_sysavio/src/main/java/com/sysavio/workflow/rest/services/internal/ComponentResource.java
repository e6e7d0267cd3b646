/*
 * Serves the workflow component descriptor as XML. The fixed template holds Name and DisplayName,
 * followed by Locations, Modules, MenuItems and Portlets. Modules are built from auth.xml in the
 * workflow conf folder. The other three sections are loaded from classpath XML files and rebuilt
 * as XMLStringObject trees, so each element name must be a ComponentElementID constant. Every
 * #BASE_URI# is replaced with a relative or absolute base URL, chosen by the dev flag in
 * service.properties. The finished string is built once under synchronization and then reused for
 * every later request.
 */
package com.sysavio.workflow.rest.services.internal;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.auth.AuthorizationConfReader;
import com.sysavio.workflow.auth.Module;
import com.sysavio.workflow.auth.Permission;
import com.sysavio.workflow.driver.internal.ConfFolder;
import com.sysavio.workflow.message.util.XMLDocumentUtility;
import com.sysavio.workflow.rest.services.IComponentResource;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ComponentResource implements IComponentResource {

    /**
     * This name is resolved through DNS to get the host used in absolute URLs. If it cannot be
     * resolved, the request's host is used instead.
     */
    private static final String DEFAULT_LOCATION_HOST = "app";

    /**
     * Read only while the metadata is first built, so the first request's base URI is the one that
     * ends up in the cached XML.
     */
    @Context
    UriInfo uriInfo;

    private final static Logger logger = new TitleWoContextLogger(Logger.getLogger(ComponentResource.class));

    private final String XML_TEMPLATE_HEADER =  "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
    /**
     * "##" marks where the assembled sections are inserted, after DisplayName.
     */
    private final String XML_TEMPLATE_COMPONENT = "<Component xmlns=\"http://www.ericsson.com/neptune/component\">" + "<Name>Workflow</Name>" + "<DisplayName>Workflow</DisplayName>" + "##" + "</Component>";
    private final String xml = XML_TEMPLATE_HEADER + XML_TEMPLATE_COMPONENT;

    private static final String AUTH_FILE_NAME = "auth.xml";

    private static final String RELATIVE_PATH = "com/sysavio/workflow/rest/services/";

    /**
     * The system property holding the product root. service.properties is read from
     * <root>/conf/workflow/service.properties.
     */
    private static final String PRODUCT_DIR = "com.sysavio.cms.product.dir";
    private static final String WORKFLOW_CONF_DIR = "/conf/workflow";
    private static final String SERVICE_PROPERTIES = "/service.properties";
    private static final String DEV_PROPERTY = "dev";
    private static final String WORKFLOW_RELATIVE_PATH = "/workflow";

    public static final String LOCATIONS_FILE_NAME = RELATIVE_PATH + "workflowLocations.xml";
    public static final String MENU_ITEMS_FILE_NAME = RELATIVE_PATH + "workflowMenuItems.xml";
    public static final String PORTLETS_FILE_NAME = RELATIVE_PATH + "workflowPortlets.xml";

    /**
     * A blank value means the metadata has not been built yet. Nothing here resets it, so later
     * changes to the source files or to the dev flag are not seen by this instance.
     */
    private String metaDataXML = "";

    @Override
    public Response getComponentMetadata(String authorizationHeader) throws Exception {
        Response.ResponseBuilder builder = Response.ok();

        try {
            builder = builder.entity(getComponentMetadataXML());
        } catch (Exception e) {
            logger.error("Unable to get component metadata", e);
            // The exception is rethrown after logging, so the caller gets no response from this
            // method.
            throw e;
        }

        return builder.build();
    }

    private synchronized String getComponentMetadataXML() throws ParserConfigurationException {
        // The method is synchronized, so two concurrent first requests cannot both build the XML;
        // the second one sees the stored string.
        if (StringUtils.isBlank(metaDataXML)) {
            // Modules, Locations, Menu Items and Portlets
            XMLStringObject modules = getModules();
            XMLStringObject locations = readFromFile(LOCATIONS_FILE_NAME);
            XMLStringObject menuItems = readFromFile(MENU_ITEMS_FILE_NAME);
            XMLStringObject portlets = readFromFile(PORTLETS_FILE_NAME);
            String contentString = "";
            // String concatenation calls each object's toString, so the sections come out in this
            // order: Locations, Modules, MenuItems, Portlets.
            contentString = contentString + locations + modules + menuItems + portlets;
            // Text and attribute values were already escaped as each element was written.
            contentString = formatResponse(contentString);
            String returnXML = xml.replace("##", contentString);

            // Replaces every occurrence in the assembled text, including URLs inside the loaded
            // location, menu and portlet files.
            returnXML = returnXML.replace("#BASE_URI#", getBaseUri());

            metaDataXML = returnXML;
        }

        return metaDataXML;
    }

    private String getBaseUri() {
        if (!needsAbsoluteURL()) {
            // This branch is taken when the dev flag is false or missing, and then URLs stay
            // relative, such as "/workflow".
            return WORKFLOW_RELATIVE_PATH;
        }

        URI uri = uriInfo.getBaseUri();
        String ip = getDefaultLocationHost(uri);

        return uri.getScheme() + "://" + ip + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + WORKFLOW_RELATIVE_PATH;
    }

    private String getDefaultLocationHost(URI uri) {
        String ip = uri.getHost();
        try {
            // ip starts as the request's host, so a failed lookup leaves that value in place.
            ip = InetAddress.getByName(DEFAULT_LOCATION_HOST).getHostAddress();
        } catch (UnknownHostException e) {
            logger.debug("Could not resolve watchpoint-app hostname. Defaulting to " + ip);
        }
        return ip;
    }

    private static boolean needsAbsoluteURL() {
        final File file = new File(System.getProperty(PRODUCT_DIR) + WORKFLOW_CONF_DIR, SERVICE_PROPERTIES);
        try (InputStream fileInput = Files.newInputStream(file.toPath())) {
            final Properties properties = new Properties();
            properties.load(fileInput);

            // A missing "dev" key is passed as null to parseBoolean, which returns false.
            return Boolean.parseBoolean(properties.getProperty(DEV_PROPERTY));
        } catch (Exception e) {
            // Any failure to open or read the file, including a missing file, also results in
            // relative URLs.
            return false;
        }
    }

    private String formatResponse(String replaceString) {
        String returnString = replaceString;
        return returnString;
    }

    private XMLStringObject getModules() {
        final File file = new File(ConfFolder.getWFConfFolderPath(), AUTH_FILE_NAME);
        final XMLStringObject xmlModules = new XMLStringObject("Modules");
        // Each Module holds Name, DisplayName and a Permissions list. Each Permission holds its
        // own Name and DisplayName, all in the order the reader returns them.
        final List<Module> modules = AuthorizationConfReader.getInstance().read(file);
        for (final Module module : modules) {
            final XMLStringObject xmlModule = new XMLStringObject("Module");
            xmlModule.addChild(new XMLStringObject("Name", module.getName()));
            xmlModule.addChild(new XMLStringObject("DisplayName", module.getDisplayName()));
            final XMLStringObject xmlPermissions = new XMLStringObject("Permissions");
            for (final Permission permission : module.getPermissions()) {
                final XMLStringObject xmlPermission = new XMLStringObject("Permission");
                xmlPermission.addChild(new XMLStringObject("Name", permission.getName()));
                xmlPermission.addChild(new XMLStringObject("DisplayName", permission.getDisplayName()));
                xmlPermissions.addChild(xmlPermission);
            }
            xmlModule.addChild(xmlPermissions);
            xmlModules.addChild(xmlModule);
        }
        return xmlModules;
    }

    /**
     * Load a specified resource XML file into a DOM object which is then converted to an XMLStringObject.
     *
     * @param filepath the path of the XML config file to retrieve.
     * @return an XMLStringObject representing the XML conf file.
     * @throws ParserConfigurationException If the XML source cannot be parsed.
     */
    XMLStringObject readFromFile(String filepath) throws ParserConfigurationException {
        try {
            // The path is resolved against this class's class loader, so the files are looked up
            // on the classpath and not on disk.
            Document doc = XMLDocumentUtility.loadFile(getClass().getClassLoader(), filepath);
            return convertDOMToXmlObject(doc.getDocumentElement());
        } catch (Exception e) {
            // Every failure is wrapped, including an element name that is not a ComponentElementID
            // constant, and only the original message is kept.
            throw new ParserConfigurationException("Cannot parse the configuration:" + e.getMessage());
        }
    }

    /**
     * Helper function to convert a DOM node to an XMLStringObject and recursively convert any children.
     *
     * @param node Possible node attached to a DOM object
     * @return an XMLStringObject
     */
    private XMLStringObject convertDOMToXmlObject(Node node) {
        // Only called with elements, and elements always have a non-null attribute map, so the
        // loop below needs no null check.
        XMLStringObject xmlObject = new XMLStringObject(node.getNodeName());

        // Add any attributes to the XMLStringObject
        NamedNodeMap attributes = node.getAttributes();
        // Attributes are copied in DOM order but stored in a HashMap, so the output order of
        // attributes can differ from the file's.
        for (int index=0; index<attributes.getLength(); index++) {
            Node attribute = attributes.item(index);
            xmlObject.addAttribute(attribute.getNodeName(), attribute.getNodeValue());
        }

        // Recursively add any children to the XMLStringObject
        NodeList children = node.getChildNodes();
        for (int index=0; index<children.getLength(); index++) {
            Node childNode = children.item(index);
            if (childNode instanceof Element) {
                XMLStringObject child = convertDOMToXmlObject(childNode);
                xmlObject.addChild(child);
            } else if (childNode instanceof Text) {
                String value = childNode.getNodeValue();
                // Whitespace-only text nodes between elements are ignored. Any other text is kept
                // untrimmed, and if there are several such nodes the last one wins.
                if (!(childNode.getNodeValue().trim().equals(""))) {
                    xmlObject.setTextValue(value);
                }
            }
        }

        return xmlObject;
    }

    /**
     * This enum is the whitelist of element names. An element in the XML files whose name is not
     * listed here makes the whole build fail.
     */
    private enum ComponentElementID {
        Component, Name, DisplayName, Locations, Location, DefaultLocation, Modules, Module, Permissions, Permission,
        MenuItems, MenuGroup, Children, MenuItem, Url, Path, Authorization, Portlets, Portlet, Mappings,
        DefaultMapping, Mapping
    }

    /**
     * Minimal XML element that serializes itself to a string via toString. Values are written
     * with XML escaping.
     */
    class XMLStringObject {
        ComponentElementID id;
        List<XMLStringObject> children = new ArrayList<>();
        /**
         * Text is written escaped after the opening tag and before the children. An element with
         * mixed content therefore has its text moved ahead of all its children.
         */
        String textValue = "";
        Map<String, String> attributes = new HashMap<>();

        public XMLStringObject(String id) {
            this(id, "");
        }

        public XMLStringObject(String id, String textValue) {
            // valueOf throws IllegalArgumentException for any name outside ComponentElementID;
            // readFromFile turns that into a ParserConfigurationException.
            this.id = ComponentElementID.valueOf(id);
            this.textValue = textValue;
        }

        protected String getChildrenAsString() {
            if (children.size() == 0) return "";

            StringBuilder builder = new StringBuilder();

            for (XMLStringObject subObject : children) {
                builder.append(subObject.toString());
            }

            return builder.toString();
        }

        public void addChild(XMLStringObject object) {
            children.add(object);
        }

        public void addAttribute(String field, String value) {
            attributes.put(field, value);
        }

        public void setTextValue(String textValue) {
            this.textValue = textValue;
        }

        @Override
        public String toString() {
            String returnString = "<" + id + ">";
            if(!(attributes.isEmpty())) {
                String fieldString = "";
                for (String field : attributes.keySet()) {
                    fieldString += " " + field +"=\"" + StringEscapeUtils.escapeXml(attributes.get(field)) +"\"";
                }
                // For example, a Location with attribute key="v" turns "<Location>" into
                // "<Location key=\"v\">", with the value escaped.
                returnString = returnString.replace(id.toString(), id + fieldString);
            }
            // An element with no text and no children is written in self-closing form, for example
            // "<Children/>".
            if (textValue == "" && children.isEmpty()) return returnString.replace(">", "/>");
            // For example, the text "a&b" is written as "a&amp;b".
            returnString += StringEscapeUtils.escapeXml(textValue);
            returnString += getChildrenAsString();
            returnString += "</" + id + ">";
            return returnString;
        }
    }

}
