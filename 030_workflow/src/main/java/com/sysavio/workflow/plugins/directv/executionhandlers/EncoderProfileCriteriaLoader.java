/*
 * Loads encoder profiles once from an XML resource on the classpath and serves them through a
 * lazily created singleton. The private constructor runs read, which collects each named profile
 * element's param name/value pairs into an EncoderProfileCriteria and records the name of the
 * first default element. The instance is cached after the first getInstance call, so the file is
 * read only once. Any parse or lookup failure is logged and leaves whatever had been gathered up
 * to that point.
 */
package com.sysavio.workflow.plugins.directv.executionhandlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EncoderProfileCriteriaLoader {
	
	private static final Logger logger = Logger.getLogger(EncoderProfileCriteriaLoader.class);
	
	/**
	 * The leading slash makes getResourceAsStream look at the classpath root rather than this
	 * class's package.
	 */
	private static final String RESOURCE_NAME = "/encoderprofile_config.xml";
	
	private static final String PROFILES_XPATH = "//profile/@name";
	private static final String DEFAULT_PROFILE_XPATH = "//default/@name";
	private static EncoderProfileCriteriaLoader criteriaLoader = null;
	private List<EncoderProfileCriteria> profiles = new ArrayList<EncoderProfileCriteria>();
	private String defaultProfileName;
	
	private EncoderProfileCriteriaLoader() {
		read();
	}
	
	/**
	 * Typical singleton - gets our {@link EncoderProfileCriteriaLoader}
	 * @return
	 */
	public static synchronized EncoderProfileCriteriaLoader getInstance() {
		// Synchronized so that concurrent first calls cannot build two instances and read the file
		// twice.
		if (criteriaLoader == null) 
			criteriaLoader = new EncoderProfileCriteriaLoader();
		
		return criteriaLoader;
	}
	
	/**
	 * Get the List of profiles defined
	 * 
	 * @return
	 */
	public List<EncoderProfileCriteria> getProfiles() {
		// Returns the internal list itself, not a copy.
		return this.profiles;
	}
	
	/**
	 * Get the Name of the default Profile
	 * 
	 * @return
	 */
	public String getDefaultProfileName() {
		return defaultProfileName;
	}
	/**
	 * Reads in all of the parameters using DOM from a file called
	 * <br><b>'encoderprofile_config.xml'</b>
	 */
	@SuppressWarnings("unused")
	private void read() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			// A missing resource gives a null stream, and parse then throws; the catch below
			// handles it.
			Document document = builder.parse(this.getClass().getResourceAsStream(RESOURCE_NAME));

			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList nodes = (NodeList) xpath.evaluate(PROFILES_XPATH, document, 
		            XPathConstants.NODESET);
			int nodeCount = (nodes != null) ? nodes.getLength() : 0;
			for (int i = 0; i < nodeCount; i++) {
			   Node node = nodes.item(i);
			   final String profileName = node.getNodeValue();
			   // Profiles whose name attribute is blank are skipped and get no entry.
			   if (profileName == null || profileName.trim().length() == 0)
				   continue;
			   
			   HashMap<String, String> criteria = new HashMap<String, String>();
			   
			   // The profile name is bound as an XPath variable rather than concatenated
			   xpath.setXPathVariableResolver(new XPathVariableResolver() {
				   public Object resolveVariable(QName variableName) {
					   return profileName;
				   }
			   });
			   String expression = "//profile[@name=$profileName]/param";
			   
			   NodeList variableNodes = (NodeList)xpath.evaluate(expression, document,
					   XPathConstants.NODESET);
			   
			   int variableNodeCount = (variableNodes != null) ? variableNodes.getLength() : 0;
			   for (int j = 0; j < variableNodeCount; j++) {
				   Node variableNode = variableNodes.item(j);
				   if (variableNode instanceof Element) {
					   Element element = (Element)variableNode;
					   String name = element.getAttribute("name");
					   String value = element.getAttribute("value");
					   
					   // When two params in one profile share a name, only the later value is
					   // kept. A param without a name or value attribute stores an empty string,
					   // since getAttribute returns one.
					   criteria.put(name, value);
				   }
			   }
			   
			   // Store this Profile
			   profiles.add(new EncoderProfileCriteria(profileName, criteria));
			}
			
			// Get the Default Profile Name (if present)
			// Just use the first one we find
			Node defaultProfile = (Node)xpath.evaluate(DEFAULT_PROFILE_XPATH, document, 
					XPathConstants.NODE);
			if (defaultProfile != null) {

				// For an attribute node, the text content is the attribute value.
				defaultProfileName = defaultProfile.getTextContent();

				
			}
			
			
		} catch (Exception ex) {
			String msg = "Failed to load Encoder Profile Criteria configuration from file: "+RESOURCE_NAME;
			logger.error(msg, ex);
			
		}
	}
}
