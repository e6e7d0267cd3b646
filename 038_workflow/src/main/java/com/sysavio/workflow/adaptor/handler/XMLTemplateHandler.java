package com.sysavio.workflow.adaptor.handler;

import com.sysavio.workflow.adaptor.conf.IHandlerConfiguration;
import com.sysavio.workflow.message.HTTPAttachment;
import com.sysavio.workflow.message.HTTPMessage;
import com.sysavio.workflow.message.HTTPPayload;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Handler that will convert a message based on a mapping config (DestinationPath -> SourcePath) and a 
 * template. The DestinationPath is parsed into the template and the SourcePath value is then placed into 
 * that path. The destination should be routed to the sendor of the message or as determined by the 
 * configuration. 
 * 
 * A post processing handler will take the mapping file from a list(specified in the same way as the first mapping 
 * but the handler config will contain ResposeRouterPath which is a file for a list of mapping files 
 * each with a list of Rules with XPath,Value pairs the XPath will be applied to the response XML and 
 * compared to the Value if it matches it will use that templateFilepath to build the message to 
 * send to the destination via the fowarder.
 * 
 * The handler config will contain Parameters:
 *  TemplateFilePath 
 * 	RequestMappingPath 
 *  ResponseRouterPath
 * 
 * Ability to process lists in the input xml. 
 */
public class XMLTemplateHandler extends AbstractHandler {
	
	private static final String RESP_TYPE_CONFIG_PATH_PARAM = "ResponseRouterPath";
	private static final String REQ_TEMPLATE_FILE_PATH_PARAM = "TemplateFilePath";
	private static final String REQ_MAPPING_PATH_PARAM = "RequestMappingPath";
	private static final String RULE_TAG = "Rule";
	private static final String DEFAULT_ROUTE_TAG = "DefaultRoute";
	private static final String ROUTE_TAG = "Route";
	private static final String TEMPLATE_FILE_PATH_TAG = "TemplateFilepath";
	private static final String MAPPING_FILE_PATH_TAG = "MappingFilepath";
	private static final String XPATH_VALUE_TAG = "value";
	private static final String XPATH_TAG = "xPath";	
	
	private static final Logger logger = Logger.getLogger(XMLTemplateHandler.class);
	
	public XMLTemplateHandler(){		
	}
	/**
	 * Constructs the handler instance using the provided config.
	 * @param conf
	 */
	public XMLTemplateHandler( IHandlerConfiguration conf ){
		super(conf);
	}
	
	public IMessage process( IMessage message ) throws HandlerException
	{
		logger.debug("Input: "+message);		
		IMessage ret = prepareXMLFromTemplate(message);
		logger.debug("Output: "+ret);
		return ret;
	}
	
	public IMessage postProcess( IMessage message ) throws HandlerException
	{
		logger.debug("Post Processing Message: " + message);
		String[] responseConfig = getResponseConfigPath(message);
		if (responseConfig == null) {
			String errMsg = "Failed to get the Output Mapping and Template File Paths for message: " + message;
			throw new HandlerException(errMsg);
		}
		// Index 0 is the mapping file and index 1 is the template, the order getResponseConfigPath
		// returns them in.
		String mappingFilePath = trimFilepath(responseConfig[0]);
		String templatePath = trimFilepath(responseConfig[1]);
		
		String inputContent = message.getPayload().getContent();
		String outputContent = generateOutputXML(inputContent, mappingFilePath, templatePath);
		IMessage result = constructMessage(outputContent, message);
		logger.debug("Post Processed Message: " + result);
		return result;
	}
	
	protected IMessage prepareXMLFromTemplate(IMessage message) throws HandlerException
	{
        // Request-side paths come straight from the handler configuration. Response paths are
        // chosen per message by getResponseConfigPath.
        String mapping = getConfiguration().getParameterValue(REQ_MAPPING_PATH_PARAM);
        String template = getConfiguration().getParameterValue(REQ_TEMPLATE_FILE_PATH_PARAM);
        
        String inputContent = message.getPayload().getContent();
        
        String outputContent = generateOutputXML(inputContent, mapping, template);
        
        return constructMessage(outputContent, message);
	}
	
	protected HTTPMessage constructMessage(String content, IMessage originalMessage){
		HTTPPayload payload =  new HTTPPayload(content);
        HTTPAttachment attachment = null;
        if (originalMessage.getAttachment() != null) {
            Object attachContent = originalMessage.getAttachment().getContent();
            String attachType = originalMessage.getAttachment().getContentType();
            // The attachment is carried over as a new HTTPAttachment with the same content and
            // type.
            attachment = new HTTPAttachment(attachContent, attachType);
        }
        return new HTTPMessage(payload, attachment);
	}
	
	private String trimFilepath(String filePath) {
		// Only newlines and tabs are removed. Spaces and carriage returns from the route file stay
		// in the path.
		filePath = filePath.replaceAll("\n", "");
		return filePath.replaceAll("\t", "");
	}
	protected String generateOutputXML(String content, String mappingFilePath, String templatePath) throws HandlerException{
		
		XPathPairLoader loader = new XPathPairLoader(getConfiguration());
        XPathRepeatParameter repeat = loader.loadXPathRepeatParameter(mappingFilePath);
        List<IXPathPairParameter> parameters = loader.loadXPathPairs(mappingFilePath);
		
        Document destination = getDOMDocumentFromFilePath(templatePath);
        Document source = getDOMDocumentFromString(content);
        
        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();
        try {
			if (repeat != null) {
				// Repeat block: the template element at the destination path is removed, and one
				// deep copy per source node is appended to the end of the same parent. The copy is
				// filled from pairs evaluated relative to that source node. An empty source list
				// leaves no copies at all.
				NodeList list = (NodeList)xPath.evaluate(repeat.getSourceXPath(), source, XPathConstants.NODESET);
				Node target = (Node)xPath.evaluate(repeat.getDestinationXPath(), destination, XPathConstants.NODE);
				Node parent = target.getParentNode();
				parent.removeChild(target);
				for (int i = 0; i < list.getLength(); i++) {
					Node clone = destination.adoptNode(target.cloneNode(true));
					clone = parent.appendChild(clone);
					Node node = list.item(i);
					for (IXPathPairParameter pair : repeat.getXPathPairParameters()) {
						transform(node, clone, pair, xPath);
					}
				}
			}
			
			// Runs after the repeat block; a destination path that matches several clones sets
			// only the first in document order.
			for (IXPathPairParameter param : parameters) {
				transform(source, destination, param, xPath);
			}
		} catch (Exception e) {
			throw new HandlerException("Failed to transform document", e);
		}
        //return transformed xml
        return getXMLFromDocument(destination);
	}
		
	private void transform (Node source, Node destination, IXPathPairParameter pair, XPath xPath) throws HandlerException {
        // A source path that selects nothing yields null, and the template keeps its existing
        // text.
        String value = getNodeValue(pair.getSourceXPath(), xPath, source);                  

        setNodeValue(pair.getDestinationXPath(), value, xPath, destination);
	}
	
	
	/**
	 * Will evaluate the xpath on the node and set the value if found and not empty. If the node is not found 
	 * a HandlerException is thrown.
	 * @param xpathExpression
	 * @param value
	 * @param xPath
	 * @param n
	 * @return
	 * @throws HandlerException 
	 */
	private boolean setNodeValue(String xpathExpression, String value, XPath xPath, Node n) throws HandlerException{
		Node node = null;
		try {
			node = (Node) xPath.evaluate(xpathExpression, n , XPathConstants.NODE);
			// A missing destination is an error, but a null or empty value leaves the template
			// node's text unchanged.
			if (node == null) {
				throw new HandlerException("Destination XPath <" + xpathExpression +"> does not exist.");
			}
			if (value != null && value.length() > 0) {
				node.setTextContent(value);
			}
			return true;
		} catch (XPathExpressionException ex) {
			throw new HandlerException("Could not evaluate xpath expression.", ex);
		}		
	}
	/**
	 * 
	 * @param xpathExpression
	 * @param xPath
	 * @param n
	 * @return Value if found or null if not found. If $ is at start of xpathExpression will return the rest of the expression as a literal value
	 * @throws HandlerException
	 */
	protected String getNodeValue(String xpathExpression, XPath xPath, Node n) throws HandlerException{
		String value = null;
		try {
			// The expression must be non-empty, because substring(0, 1) throws on an empty string.
			// A leading "$" marks a literal, so "$ACK" yields "ACK".
			if(xpathExpression.substring(0, 1).equals("$"))
			{
				return xpathExpression.substring(1);
			}
			// XPathConstants.NODE returns only the first matching node in document order.
			Node node = (Node) xPath.evaluate(xpathExpression, n , XPathConstants.NODE);
			if (node != null) {
				value = node.getTextContent();
			}
		} catch (XPathExpressionException ex) {
			throw new HandlerException("Could not evaluate xpath expression.", ex);
		}
		return value;
	}
	/**
	 * Returns a Nodelist from the xPath expression from the document
	 * @param xpathExpression
	 * @param xPath
	 * @param doc
	 * @return
	 * @throws HandlerException
	 */
	private NodeList getNodeSet(String xpathExpression, XPath xPath, Document doc) throws HandlerException{
		NodeList nodeSet = null;
		try {
		     nodeSet = (NodeList) xPath.evaluate(xpathExpression, doc, 
		    	      XPathConstants.NODESET);
		     return nodeSet;
		} catch (XPathExpressionException ex) {
			throw new HandlerException("Could not evaluate xpath expression.", ex);
		}		
	}
	
	protected String getXMLFromDocument(Document doc) throws HandlerException{
		try {
			String xml = XMLDocumentUtility.convertToString(doc);
			// Drops everything up to and including the first "?>", removing the XML declaration
			// from the output.
			int index = xml.indexOf("?>");
			xml = xml.substring(index + 2);
			return xml;
	    } catch (Exception ex) {
	    	throw new HandlerException("Could not transform DOM document.", ex);
	    }
	}
	
	/**
	 * Creates a Document from the provided xml string.
	 * @param xmlString
	 * @throws HandlerException
	 */
	protected Document getDOMDocumentFromString(String xmlString) throws HandlerException 
	{
        Document doc = null;
        try {
           doc	= XMLDocumentUtility.loadXml(xmlString);
        } catch (Exception ex) {
        	throw new HandlerException("Could not parse DOM document", ex);
        }               
		return doc;
	}	
	
	protected Document getDOMDocumentFromFilePath(String fileName) throws HandlerException
	{
        Document doc = null;
		try {
			ClassLoader classloader = getConfiguration().getClassLoader();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        // Resolved as a classpath resource under the configuration's class loader, prefixed
	        // with getConfigPath().
	        String filePath = getConfigPath() + fileName;
	        InputStream configStream = classloader.getResourceAsStream(filePath);
	        try {
	        	doc = db.parse(configStream);
	        } finally {
	        	if (configStream != null) {
	        		configStream.close();
	        	}
	        }
		} catch (SAXException ex) {
			throw new HandlerException("Could not parse DOM document.", ex);
		} catch (IOException ex) {
			throw new HandlerException("Could not read from template file.", ex);
		} catch (ParserConfigurationException ex) {
			throw new HandlerException("Error in parser configuration.", ex);
		} 
		return doc;
	}
	
	/**
	 * Returns an array with the MappingFilepath as the first index and the TemplateFilepath as the second. 
	 * Or returns null if no configs found.
	 * @param message
	 * @return
	 */
	private String[] getResponseConfigPath(IMessage message) throws HandlerException{
		String[] result = null;
		XPath xPath = XPathFactory.newInstance().newXPath();
		
		Document messageDoc = getDOMDocumentFromString(message.getPayload().getContent());
		String path = getConfiguration().getParameterValue(RESP_TYPE_CONFIG_PATH_PARAM);
		Document responseTypeDoc = getDOMDocumentFromFilePath(path);
		
		// Routes are tried in order and the first whose rules all pass wins. A route with no rules
		// always matches, because evaluateRules returns true on an empty set.
		NodeList nodeSet = getNodeSet("//" + ROUTE_TAG, xPath, responseTypeDoc);
		for (int i = 0; i < nodeSet.getLength(); i++) {
			// Builds a one-based positional path; the first route (i = 0) gives "//Route[1]//".
			String routeXPath = "//" + ROUTE_TAG + "[" + (i+1) + "]" + "//" ;
			NodeList ruleSet = getNodeSet(routeXPath + RULE_TAG, xPath, responseTypeDoc);
			if (evaluateRules(ruleSet, messageDoc, xPath)) {
				String templatePath = getNodeValue(routeXPath + TEMPLATE_FILE_PATH_TAG, xPath, responseTypeDoc);
				String mappingPath = getNodeValue(routeXPath + MAPPING_FILE_PATH_TAG, xPath, responseTypeDoc);
				return new String[]{mappingPath,templatePath};
			}
		}
		
		// no match so see if there is a default route
		String defaultRoute = getNodeValue("//" + DEFAULT_ROUTE_TAG, xPath, responseTypeDoc);
		// The default route applies only when the DefaultRoute element has non-empty text;
		// otherwise null is returned and postProcess throws.
		if (defaultRoute != null && !defaultRoute.equals("")) {
			String routeXPath = "//" + DEFAULT_ROUTE_TAG + "//" ;
			String templatePath = getNodeValue(routeXPath + TEMPLATE_FILE_PATH_TAG, xPath, responseTypeDoc);
			String mappingPath = getNodeValue(routeXPath + MAPPING_FILE_PATH_TAG, xPath, responseTypeDoc);
			return new String[]{mappingPath,templatePath};			
		}
		
		return result;
	}
	
	
	private boolean evaluateRules(NodeList ruleSet, Document doc, XPath xPath) throws HandlerException {
		for (int i = 0; i < ruleSet.getLength(); i++) {
			Node currRule = ruleSet.item(i);
			if (!evaluateRule(currRule,doc,xPath)) {
				return false;
			}
		}
		return true;
	}

	private boolean evaluateRule(Node currRule, Document doc, XPath xPath) throws HandlerException {
		NamedNodeMap nodeMap = currRule.getAttributes();
		String xPathExpr = ((Attr)nodeMap.getNamedItem(XPATH_TAG)).getTextContent();
		String value = ((Attr)nodeMap.getNamedItem(XPATH_VALUE_TAG)).getTextContent();
		// ------------------
		// if value == ||nodeA then will loop through all nodes in the node set
		// from xpathExpr and return true if any of the nodes match value, 
		// if value == ##nodeA will loop through the node set and return true 
		// if all of the to the result of the expression from xpathExpr are equal 
		// to the value.
		// ------------------
		if (value == null) {
			throw new HandlerException("The Rule value is invalid for expression: " + xPathExpr);
		}
		// The prefix forms need at least one character after the prefix. "||OK" is true if any
		// selected node's text is "OK", and "##OK" only if all of them are. A bare "||" falls
		// through to the error at the end.
		if (value.length() > 2) {
			if (value.substring(0, 2).equals("||")) {
				return checkAnyNodeMatch(getNodeSet(xPathExpr,xPath,doc), value.substring(2));
			} else if(value.substring(0, 2).equals("##")) {
				return checkAllNodeMatch(getNodeSet(xPathExpr,xPath,doc), value.substring(2));
			}
		}
		// ------------------
		// if value == %nodeA% then will loop through all nodes in the node set
		// from xpathExpr and return true if any of the nodes match % this value % 
		// ------------------
		if (value.startsWith("%") && value.endsWith("%")) {
			String innerValue = value.substring(1,value.length()-1);
			return checkAnyNodeSubstringMatch(getNodeSet(xPathExpr,xPath,doc), innerValue);
		} else if (value.equals("!null")) {
				//only check if the field exists, but not its value;
				//if it exists this returns true;
				return ((getNodeValue(xPathExpr, xPath, doc) != null) ? true : false);		
		} else if (value.equals("null")) {
			//will return true if given xpathExpr does not select a node
			NodeList nSet = getNodeSet(xPathExpr, xPath, doc);
			// "null" means the expression selects no node at all. "!null" means the first selected
			// node exists, whatever its text.
			return (( nSet.getLength() == 0 ) ? true : false);
		} else {
			// ------------------
			// the value passed in the user will be evaluate returning true if the result is the same as this value
			// ------------------
			if (value.length() > 0 && value.substring(0, 1).equals("$")) {
				// "$OK" compares against the first selected node's text only. Any value not in one
				// of these forms throws.
				String innerValue = value.substring(1);
				return innerValue.equals(getNodeValue(xPathExpr,xPath,doc));				
			}
			
		}
		throw new HandlerException("Rule could not be evaluated. Expression: "+xPathExpr+" value: "+ value);
	}
	private boolean checkAnyNodeSubstringMatch(NodeList nodeList, String val) {
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node n = nodeList.item(i);
			if (n.getTextContent().indexOf(val) != -1) {
				return true;
			}
		}
		return false;
	}
	
	private boolean checkAnyNodeMatch(NodeList nodeList, String val) {
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node n = nodeList.item(i);
			if (n.getTextContent().equals(val)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty node set returns true, so a "##" rule passes when the expression selects nothing.
	 */
	private boolean checkAllNodeMatch(NodeList nodeList, String val) {
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node n = nodeList.item(i);
			if (!n.getTextContent().equals(val)) {
				return false;	
			}
		}
		return true;
	}
}
