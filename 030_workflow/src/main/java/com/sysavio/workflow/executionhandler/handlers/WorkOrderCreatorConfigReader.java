package com.sysavio.workflow.executionhandler.handlers;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A helper class for WorkOrderCreatorAction.  The class helps in parsing the Xml config file.  The class caches
 * the Xml data so that each config file is read only once.
 */
public class WorkOrderCreatorConfigReader {

	private static final String VARIABLE = "variable";
	private static final String VARIABLE_NAME = "name";
	private static final String VARIABLE_MAPPED_NAME = "mappedName";

	private static final String CONSTANT = "constant";
	private static final String CONSTANT_NAME = "name";
	private static final String CONSTANT_VALUE = "value";

	/**
	 * Created on the first getInstance call; the synchronized getter ensures a single instance.
	 */
	private static WorkOrderCreatorConfigReader _instance;

	/**
	 * Keyed by classpath resource name. Entries are added once and never replaced, so edits to a
	 * config file are not picked up by this instance.
	 */
	private Map<String, Configuration> fileNameToConfigMap;

	private WorkOrderCreatorConfigReader() {
		fileNameToConfigMap =  new ConcurrentHashMap<String, Configuration>();
	}

	/**
	 * Returns the only instance of this class
	 */
	public static synchronized WorkOrderCreatorConfigReader getInstance() {
		if (_instance == null) {
			_instance = new WorkOrderCreatorConfigReader();
		}

		return _instance;
	}

	/**
	 * Returns the constants defined in the XML file configFileName.
	 *
	 * @param configFileName The name of the file to be read.
	 * @return Returns the map where each name of the constant is associated to its value.
	 * @throws Exception Any exception coming from the file read operation is thrown as it is.
	 */
	public Map<String, String> getConstants(String configFileName) throws Exception {
		updateCacheIfNecessary(configFileName);

		// Null when the file has no constant elements, because Configuration creates this map only
		// on the first add.
		return fileNameToConfigMap.get(configFileName).constants;
	}

	/**
	 * Returns the variables defined in the XML file configFileName.
	 *
	 * @param configFileName The name of the file to be read.
	 * @return Returns the map where every key is a variable name, and the corresponding value is the mapped name.
	 * @throws Exception Any exception coming from the file read operation is thrown as it is.
	 */
	public Map<String, String> getVariables(String configFileName) throws Exception {
		updateCacheIfNecessary(configFileName);

		// Empty when the file has no variable elements.
		return fileNameToConfigMap.get(configFileName).variables;
	}

	/**
	 * @param configFileName The name of the file that contains the Configuration
	 * @throws Exception Any exception coming from the file read operation is thrown as it is.
	 */
	private synchronized void updateCacheIfNecessary(String configFileName) throws Exception  {
		// Once cached, every caller gets the same map instances.
		if (!fileNameToConfigMap.containsKey(configFileName)) {
			// If reading throws, nothing is cached, so the next call reads the file again.
			fileNameToConfigMap.put(configFileName, readConfigFile(configFileName));
		}
	}

	private Configuration readConfigFile(String configFileName) throws IOException, SAXException, ParserConfigurationException {
		Configuration conf = new Configuration();
		InputStream configFileInputStream = null;

		try {
			// Resolved through this class's class loader. A missing resource yields null here, and
			// parse then rejects it.
			configFileInputStream = this.getClass().getClassLoader().getResourceAsStream(configFileName);
			// External entities and DTDs are not resolved
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// These features and the disabled entity expansion keep the parser from fetching
			// external entities or DTDs named in the file. setFeature throws
			// ParserConfigurationException if the parser does not support a feature.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Document document = factory.newDocumentBuilder().parse(configFileInputStream);

			// Read the variables
			NodeList variableNodeList = document.getDocumentElement().getElementsByTagName(VARIABLE);
			for (int i = 0; i < variableNodeList.getLength(); i++) {
				Node variableNode = variableNodeList.item(i);
				String variableName = getTextContentOfChildNode(variableNode, VARIABLE_NAME);
				String variableMappedName = getTextContentOfChildNode(variableNode, VARIABLE_MAPPED_NAME);
				// A variable without a mappedName child maps to null, which the action treats as
				// keeping its own name. A repeated name keeps the last entry.
				conf.addVariable(variableName, variableMappedName);
			}

			// Read the constants
			NodeList constantNodeList = document.getDocumentElement().getElementsByTagName(CONSTANT);
			for (int i = 0; i < constantNodeList.getLength(); i++) {
				Node constantNode = constantNodeList.item(i);
				String constantName = getTextContentOfChildNode(constantNode, CONSTANT_NAME);
				String constantValue = getTextContentOfChildNode(constantNode, CONSTANT_VALUE);
				// A constant without a value child maps to null. Duplicate names keep the last
				// value.
				conf.addConstant(constantName, constantValue);
			}
		} finally {
			// Close errors are ignored so they cannot hide a parse exception or throw away a
			// parsed result.
			try {
				if (configFileInputStream != null) {
					configFileInputStream.close();
				}
			} catch (Exception e) {
				//ignore it
			}
		}

		return conf;
	}

	/**
	 * Returns the text value of the specified child node
	 *
	 * @param parentNode the parent node under which the node with the name specified in childNodeName is needed
	 * @param childNodeName the name of the node to be returned
	 * @return the text value of the node whose name is childNodeName.
	 */
	private String getTextContentOfChildNode(Node parentNode, String childNodeName) {
		NodeList childNodeList = parentNode.getChildNodes();
		if (childNodeList != null) {
			for (int i = 0; i < childNodeList.getLength(); i++) {
				Node childNode = childNodeList.item(i);
				// Only direct children are searched and the first match wins. Its text content,
				// including text from nested elements, is trimmed.
				if (childNode.getNodeName().equals(childNodeName)) {
					return childNode.getTextContent().trim();
				}
			}
		}

		// Null when no direct child has that name.
		return null;
	}


	/**
	 * This just a data structure for holding variables and constants as read from the XML config file.
	 * @see WorkOrderCreatorConfigReader
	 */
	private static class Configuration {
		Map<String, String> constants;
		Map<String, String> variables = new HashMap<String, String>();

		void addVariable(String variableName, String variableMappedName) {
			if (variables == null){
				variables = new HashMap<String, String>();
			}
			variables.put(variableName, variableMappedName);
		}

		void addConstant(String name, String value) {
			if (constants == null){
				constants = new HashMap<String, String>();
			}
			constants.put(name, value);
		}
	}
}
