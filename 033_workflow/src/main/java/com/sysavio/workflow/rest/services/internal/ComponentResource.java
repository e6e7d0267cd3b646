/*
 * Produces the component metadata XML. A Modules tree is built from auth.xml in the workflow conf
 * folder, and locations, menu items and portlets are parsed from classpath XML files into the same
 * XMLStringObject tree type. The four fragments are rendered in the order locations, modules, menu
 * items, portlets and placed inside the Component template at "##". Every "#BASE_URI#" in the
 * result is then replaced by the request's base URI without its last character. Element names are
 * limited to the ComponentElementID constants, so a file using any other tag fails the whole
 * request.
 */
package com.sysavio.workflow.rest.services.internal;

import com.sysavio.workflow.auth.AuthorizationConfReader;
import com.sysavio.workflow.auth.Module;
import com.sysavio.workflow.auth.Permission;
import com.sysavio.workflow.driver.internal.ConfFolder;
import com.sysavio.workflow.rest.services.IComponentResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class ComponentResource implements IComponentResource {
	
	/**
	 * Injected by JAX-RS; supplies the base URI substituted into the output.
	 */
	@Context
	UriInfo uriInfo;
	private static final Logger logger = Logger.getLogger(ComponentResource.class);
	private final String XML_TEMPLATE_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
	/**
	 * "##" marks where the generated content is inserted.
	 */
	private final String XML_TEMPLATE_COMPONENT = 
			"<Component xmlns=\"http://www.vendor.example/neptune/component\">" + 
			"<Name>Workflow</Name>" + 
			"<DisplayName>Workflow</DisplayName>" + 
			"##" +
			"</Component>";
	private final String xml =  XML_TEMPLATE_HEADER + XML_TEMPLATE_COMPONENT;
	
	private static final String AUTH_FILE_NAME = "auth.xml";
	
	/**
	 * The leading slash makes getResourceAsStream resolve these names from the classpath root, not
	 * relative to this class's package.
	 */
	private static final String RELATIVE_PATH = "/com/sysavio/workflow/rest/services/";
	private static final String LOCATIONS_FILE_NAME = RELATIVE_PATH + "workflowLocations.xml";
	private static final String MENU_ITEMS_FILE_NAME = RELATIVE_PATH + "workflowMenuItems.xml";
	private static final String PORTLETS_FILE_NAME = RELATIVE_PATH + "workflowPortlets.xml";
	
	@Override
	public Response getComponentMetadata(String authorizationHeader) throws Exception {

		// Any failure is logged and rethrown, so no partial response is returned.
		Response.ResponseBuilder resp = Response.ok();
		
		try {
			
			XMLStringObject modules = getModules();
			XMLStringObject locations = readFromFile(LOCATIONS_FILE_NAME);
			XMLStringObject menuItems = readFromFile(MENU_ITEMS_FILE_NAME);
			XMLStringObject portlets = readFromFile(PORTLETS_FILE_NAME);
			
			// The leading "" forces string concatenation, which calls each fragment's toString;
			// this order is the order of the elements in the output.
			String contentString = "" + locations + modules + menuItems + portlets;
			
			// Text and attribute values were already escaped as each element was written.
			contentString = formatResponse(contentString);
			
			String returnXML = XML_TEMPLATE_HEADER + XML_TEMPLATE_COMPONENT.replace("##", contentString);
			
			
			String baseUri = uriInfo.getBaseUri().toString();
			// Drops the last character, which for a base URI ending in "/" removes that slash.
			baseUri = baseUri.substring(0, baseUri.length() - 1);
			
			// Replaces every occurrence in the whole document, including text that came from the
			// three resource files.
			returnXML = returnXML.replace("#BASE_URI#", baseUri);
			
			resp.entity(returnXML);
		} catch (Exception e) {
			logger.error("Unable to get component metadata", e);
			throw e;
		}

		return resp.build();
	}
	
	private String formatResponse(String in) {
		String returnString = in;
		
		return returnString;
	}
	
	private XMLStringObject getModules() {
		// auth.xml is read from the workflow conf folder of the product, not the classpath.
		File authFile = new File(ConfFolder.getWFConfFolder(), AUTH_FILE_NAME);
		
		// If auth.xml lists no modules, this renders as a self-closing Modules element.
		XMLStringObject returnObject = new XMLStringObject(ComponentElementID.Modules.toString());
		
		for ( final Module module : AuthorizationConfReader.getInstance().read(authFile)) {
			
			XMLStringObject moduleObject = new XMLStringObject(ComponentElementID.Module.toString());
			moduleObject.addChild(new XMLStringObject(ComponentElementID.Name.toString(), module.getName()));
			moduleObject.addChild(new XMLStringObject(ComponentElementID.DisplayName.toString(), module.getDisplayName()));
			
			XMLStringObject permissionsObject = new XMLStringObject(ComponentElementID.Permissions.toString());
			
			for (final Permission permission : module.getPermissions()) 
			{
				XMLStringObject permissionObject = new XMLStringObject(ComponentElementID.Permission.toString());
				permissionObject.addChild(new XMLStringObject(ComponentElementID.Name.toString(), permission.getName()));
				permissionObject.addChild(new XMLStringObject(ComponentElementID.DisplayName.toString(), permission.getDisplayName()));
				permissionsObject.addChild(permissionObject);
			}
			
			moduleObject.addChild(permissionsObject);
			returnObject.addChild(moduleObject);
			
		}
		
		return returnObject;
	}
	
	private XMLStringObject readFromFile(String filepath) throws ParserConfigurationException, SAXException, IOException {
		
		// A missing resource gives a null stream, which DocumentBuilder.parse rejects with
		// IllegalArgumentException; the stream is closed in finally on both paths.
		InputStream inStream = getClass().getResourceAsStream(filepath);
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = builder.parse(inStream);
			
			XMLStringObject returnObject = convertDOMToXmlObject(doc.getDocumentElement());
			
			return returnObject;
		} finally {
			if (inStream != null) {
				inStream.close();
			}
		}
	}
	
	/**
	 * Recurses depth first, copying attributes and element children. Only non-blank text nodes are
	 * kept, CDATA sections included since they are Text; the text is stored untrimmed, and when
	 * there are several the last one wins. Comments and processing instructions are dropped.
	 */
	private XMLStringObject convertDOMToXmlObject(Node rootNode) {
		
		XMLStringObject rootObject = new XMLStringObject(rootNode.getNodeName());
		
		//Add node attributes
		NamedNodeMap nodeMap = rootNode.getAttributes();
		for (int i = 0; i < nodeMap.getLength(); i++) {
			Node n = nodeMap.item(i);
			rootObject.addAttribute(n.getNodeName(), n.getNodeValue());
		}
		
		//Add child nodes
		NodeList childList = rootNode.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++) {
			Node childNode = childList.item(i);
			
			if (childNode instanceof Element) {
				XMLStringObject childObject = convertDOMToXmlObject(childNode);
				rootObject.addChild(childObject);
			}
			
			else if (childNode instanceof Text) {
				String textValue = childNode.getNodeValue();
				if (!childNode.getNodeValue().trim().equals("")) {
					rootObject.setTextValue(textValue);
				}
				//ignore text values that were simply formatting whitespace or similar
			}
		}
		
		return rootObject;
	}
	
	/**
	 * Minimal XML writer; text and attribute values are written with XML escaping.
	 */
	class XMLStringObject {
		
		/**
		 * A mutable tree node: addChild and addAttribute build it up, and toString renders the
		 * element with its attributes, text and children recursively.
		 */
		ComponentElementID id;
		List<XMLStringObject> children;
		String textValue;
		Map<String, String> attributes;
		
		public XMLStringObject(String id) {
			this(id, "");
		}
		
		public XMLStringObject(String id, String textValue) {
			this.children = new ArrayList<XMLStringObject>();
			this.textValue = "";
			this.attributes = new HashMap<String, String>();
			// valueOf is case-sensitive and throws IllegalArgumentException for a name that is not
			// a ComponentElementID constant.
			this.id = ComponentElementID.valueOf(id);
			this.textValue = textValue;
		}
		
		
		protected String getChildrenAsString() {
			if (children.size() == 0) {
				return "";
			}
			
			StringBuilder builder = new StringBuilder();
			
			for (XMLStringObject subObject : children) {
				builder.append(subObject.toString());
			}
			
			return builder.toString();
		}
		
		public void addChild(XMLStringObject child) {
			this.children.add(child);
		}
		
		public void addAttribute(String name, String value) {
			attributes.put(name, value);
		}
		
		public void setTextValue(String value) {
			this.textValue = value;
		}
		
		@Override
		public String toString() {
			
			String returnString = "<" + id + ">";
			
			//add attributes in xml
			if (!attributes.isEmpty())
			{
				// Attributes come out in HashMap order, not document order, and the opening tag is
				// rewritten by replacing the element name with the name plus its attributes.
				String attributesString = "";
				for (String key: attributes.keySet()) {
					String keyValue = key + "=\"" + StringEscapeUtils.escapeXml(attributes.get(key)) + "\"";
					attributesString += " " + keyValue;
				}
				returnString = returnString.replace(id.toString(), id + attributesString);
			}
			//handle lone elements that don't have children or values
			if (textValue == "" && children.isEmpty()) {
				// Escaped attribute values contain no ">", so only the tag's own bracket becomes
				// "/>", giving for example <Modules/>.
				return returnString.replace(">", "/>");
			}
			// Text is written before all children, so text placed between child elements in a
			// source file does not keep its position.
			returnString += StringEscapeUtils.escapeXml(textValue);
			returnString += getChildrenAsString();
			returnString += "</" + id + ">";
			
			return returnString;
		}
		
	}
	
	/**
	 * Every element name that may be created or parsed; a new tag in the resource files needs a
	 * matching constant here.
	 */
	private enum ComponentElementID {
		Component,
		Name,
		DisplayName,
		Locations,
		Location,
		DefaultLocation,
		Modules,
		Module,
		Permissions,
		Permission,
		MenuItems,
		MenuGroup,
		Children,
		MenuItem,
		Url,
		Path,
		Authorization,
		Portlets,
		Portlet
	}
}
