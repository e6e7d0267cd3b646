package com.sysavio.workflow.adaptor.handler;

import com.sysavio.workflow.adaptor.conf.IHandlerConfiguration;
import com.sysavio.workflow.message.HTTPAttachment;
import com.sysavio.workflow.message.HTTPMessage;
import com.sysavio.workflow.message.HTTPPayload;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.io.IOException;
import java.util.List;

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

/**
 * Handler for manipulating source XML documents with a mapping file and
 * a template file.
 * 
 */
public class XMLTemplateHandler extends AbstractHandler {
    
    private static final String XPATH_TAG = "xPath";
    private static final String XPATH_VALUE_TAG = "value";
    
    private static final String MAPPING_FILE_PATH_TAG = "MappingFilepath";
    private static final String TEMPLATE_FILE_PATH_TAG = "TemplateFilepath";
    private static final String ROUTE_TAG = "Route";
    private static final String DEFAULT_ROUTE_TAG = "DefaultRoute";
    private static final String RULE_TAG = "Rule";
    
    private static final String REQ_TEMPLATE_FILE_PATH_PARAM = "TemplateFilePath";
    private static final String RESP_TYPE_CONFIG_PATH_PARAM = "ResponseRouterPath";
    private static final String REQ_MAPPING_PATH_PARAM = "RequestMappingPath";
    
    /**
     * XPath objects are not thread-safe, so each thread keeps its own. Callers reset it before use
     * so no variable or function resolver from earlier work carries over.
     */
    private static final ThreadLocal<XPath> XPATH = new ThreadLocal<XPath>() {
        @Override
        protected XPath initialValue() {
            XPathFactory factory = XPathFactory.newInstance();
            return factory.newXPath();
        }
    };
    
    private static final Logger LOGGER = Logger.getLogger(XMLTemplateHandler.class);
    
    
    public XMLTemplateHandler() {
        
    }
    
    public XMLTemplateHandler(IHandlerConfiguration conf) {
        super(conf);
    }

    @Override
    public IMessage process(IMessage message) throws HandlerException {
        LOGGER.debug("Input: " + message);
        IMessage ret = prepareXMLFromTemplate(message);
        LOGGER.debug("Output: " + ret);
        return ret;
    }

    @Override
    public IMessage postProcess(IMessage message) throws HandlerException {
    	LOGGER.debug("Post Processing Message: " + message);
    	
	    //Get template and mapping file paths from routing keys
	    String responseConfig[] = getResponseConfigPath(message);
	    if (responseConfig == null) {
	    	String errMsg = "Failed to get the Output Mapping and Template File Paths for message: " + message;
	        throw new HandlerException(errMsg);
	    }
	    // Index 0 is the mapping path and index 1 the template path, in the order
	    // getResponseConfigPath builds its array.
	    String mappingFilePath = trimFilepath(responseConfig[0]);
		String templatePath = trimFilepath(responseConfig[1]);
		
        String inputContent = message.getPayload().getContent();
        
        // Convert Payload to template
        String outputContent = generateOutputXML(inputContent, mappingFilePath, templatePath);
        
        IMessage result = constructMessage(outputContent, message);
        LOGGER.debug("Post Processed Message: " + result);
        return result;
    }

    /**
     * Constructs the message based on the parameters(Template File Path, Mapping File Path)
     * @param message
     * @return
     * @throws HandlerException
     */
    protected IMessage prepareXMLFromTemplate(IMessage message)
            throws HandlerException {
        
        String mapping = getConfiguration().getParameterValue(REQ_MAPPING_PATH_PARAM);
	    String template = getConfiguration().getParameterValue(REQ_TEMPLATE_FILE_PATH_PARAM);

        String inputContent = message.getPayload().getContent();
        String outputContent = generateOutputXML(inputContent, mapping, template);
        return constructMessage(outputContent, message);
    }

    /**
     * Returns a HTTPMessage with the given content and the attachment of the original message
     * @param content
     * @param originalMessage
     * @return
     */
    protected HTTPMessage constructMessage(String content, IMessage originalMessage) {

        // construct new payload
        HTTPPayload payload = new HTTPPayload(content);
        // construct new attachment (if exists)
        HTTPAttachment attachment = null;
        if (originalMessage.getAttachment() != null) {
            Object attachContent = originalMessage.getAttachment().getContent();
            String attachType = originalMessage.getAttachment().getContentType();
            attachment = new HTTPAttachment(attachContent, attachType);

        }
        // construct new message
        return new HTTPMessage(payload, attachment);
    }
    
    /**
     * Removes newlines and tabs from the file path
     * @param filePath
     * @return
     */
    private String trimFilepath(String filePath) {    
    	// replaceAll takes a regex, but a bare newline or tab is matched literally. Carriage
    	// returns and spaces are kept, so "maps/\n\tout.xml" becomes "maps/out.xml".
    	filePath = filePath.replaceAll("\n", "");
    	return filePath.replaceAll("\t", "");
    }
    
    /**
     * Fills the template with values taken from the content as described by the mapping file
     * and returns the resulting XML
     * @param content
     * @param mappingFilePath
     * @param templatePath
     * @return
     * @throws HandlerException
     */
    protected String generateOutputXML(String content, String mappingFilePath, String templatePath) throws HandlerException {
        // The mapping file is resolved against the configuration's default config path, while the
        // template goes through getConfigPath().
        XPathPairLoader loader = new XPathPairLoader(getConfiguration());
        List<IXPathPairParameter> parameters = loader.loadXPathPairs(mappingFilePath);
        
        // The template is parsed anew on every call, so values filled for one message never leak
        // into the next.
        Document destination = getDOMDocumentFromFilePath(templatePath);
        Document source = getDOMDocumentFromString(content);
        
        XPath xPath = XPATH.get();
        xPath.reset();

        // Pairs are applied in mapping-file order, so a later pair writing the same destination
        // overwrites an earlier one. The first failing pair aborts the whole message.
        try {
            // perform mapping of values for templated XML
            for (IXPathPairParameter param : parameters) {
                transform(source, destination, param, xPath);
            }
        } catch (Exception e) {
            throw new HandlerException("Failed to transform document", e);
        }
        
        return getXMLFromDocument(destination);
    }

    /**
     * transforms the node value to Destination DOM object
     * @param source
     * @param destination
     * @param pair
     * @param xPath
     * @throws HandlerException
     */
    private void transform(Node source, Node destination, IXPathPairParameter pair, XPath xPath) throws HandlerException {
        String value = getNodeValue(pair.getSourceXPath(), xPath, source);
        setNodeValue(pair.getDestinationXPath(), value, xPath, destination);
    }
    
    /**
     * Sets the value of the Node under path.
     * @param expression
     * @param value
     * @param xPath
     * @param n
     * @return
     * @throws HandlerException
     */
    private boolean setNodeValue(String expression, String value, XPath xPath, Node n) throws HandlerException {
        try {
            Node node = (Node) xPath.evaluate(expression, n, XPathConstants.NODE); 
            // A missing destination node is an error. A missing or empty source value leaves the
            // template's existing text untouched.
            if (node == null) {
            	throw new HandlerException("Destination XPath <" + expression + "> does not exist.");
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
     * Returns the value at xPath; an expression starting with "$" is returned as a literal value
     * @param expression
     * @param xPath
     * @param n
     * @return
     * @throws HandlerException
     */
    protected String getNodeValue(String expression, XPath xPath, Node n) throws HandlerException {
        String value = null;
        try {
            // A "$" prefix marks a literal, so "$ABC" yields "ABC" without touching the document.
            if (expression.substring(0, 1).equals("$")) {
                return expression.substring(1);
            }
            // Only the first matching node in document order is read. No match gives null rather
            // than an error.
            Node node = (Node) xPath.evaluate(expression, n, XPathConstants.NODE); 
            if (node != null) {
                value = node.getTextContent();
            }
            return value;
        } catch (XPathExpressionException ex) {
            throw new HandlerException("Could not evaluate xpath expression.", ex);
        }
    }
    
    /**
     * Returns the set of nodes at the given expression
     * @param expression
     * @param xPath
     * @param doc
     * @return
     * @throws HandlerException
     */
    private NodeList getNodeSet(String expression, XPath xPath, Document doc) throws HandlerException {
        NodeList nodeSet = null;
        try {
            // A NODESET result with no matches is an empty list, not null, so callers can loop
            // over it directly.
            nodeSet = (NodeList) xPath.evaluate(expression, doc, XPathConstants.NODESET);
            return nodeSet;
        } catch (XPathExpressionException ex) {
            throw new HandlerException("Could not evaluate xpath expression.", ex);
        }
    }
    
    /**
     * Returns the XML String for Destination Document
     * @param doc
     * @return
     * @throws HandlerException
     */
    protected String getXMLFromDocument(Document doc) throws HandlerException {
        try {
        	return XMLDocumentUtility.convertToString(doc, true);
        } catch (Exception ex) {
            throw new HandlerException("Could not transform DOM document.", ex);
        }
    }
    
    protected Document getDOMDocumentFromString(String xmlString) throws HandlerException {
        try {
            return XMLDocumentUtility.loadXml(xmlString);
        } catch (Exception ex) {
            throw new HandlerException("Could not parse DOM document",ex);
        }
    }

    /**
     * Creates a Document Object from the config file path
     * @param fileName
     * @return
     * @throws HandlerException
     */
    protected Document getDOMDocumentFromFilePath(String fileName) throws HandlerException {
        Document doc = null;
        try {
            ClassLoader classloader = getConfiguration().getClassLoader();
            String filePath = getConfigPath() + fileName;
            doc = XMLDocumentUtility.loadFile(classloader, filePath);
        } catch (IOException ex) {
            throw new HandlerException("Could not read from template file.",ex);
        } catch (Exception ex) {
            throw new HandlerException("Could not parse DOM document.",ex);
        }
        return doc;
    }

    /**
     * Applies the routing rules to the message and returns the matching mapping and template file paths
     * @param message
     * @return
     * @throws HandlerException
     */
    private String[] getResponseConfigPath(IMessage message) throws HandlerException {
    	String result[] = null;
		XPath xPath = XPATH.get();
		xPath.reset();
		
		/* Get Input Document */
		Document messageDoc = getDOMDocumentFromString(message.getPayload().getContent());
		
		/* Get XML Doc for routing info */
		String path = getConfiguration().getParameterValue(RESP_TYPE_CONFIG_PATH_PARAM);
        Document responseTypeDoc = getDOMDocumentFromFilePath(path);
		
		/* Loop through each route and apply it */
		NodeList nodeSet = getNodeSet("//" + ROUTE_TAG, xPath, responseTypeDoc);
		// Routes are tried in document order, and the first whose rules all pass wins. A route
		// with no Rule elements always matches.
		for (int i=0; i<nodeSet.getLength(); i++) {
			// XPath positions are 1-based, so i = 0 gives "//Route[1]//". The trailing "//" finds
			// Rule and file-path elements at any depth under that route.
			String routeXPath = "//" + ROUTE_TAG + "[" + (i+1) + "]//";
			
			/* Check each rule */
			NodeList ruleSet = getNodeSet(routeXPath + RULE_TAG, xPath, responseTypeDoc);
			if (evaluateRules(ruleSet, messageDoc, xPath)) {
				// return template path in result if all rules applied
				String templatePath = getNodeValue(routeXPath + TEMPLATE_FILE_PATH_TAG, xPath, responseTypeDoc);
				String mappingPath = getNodeValue(routeXPath + MAPPING_FILE_PATH_TAG, xPath, responseTypeDoc);
				return new String[] {mappingPath, templatePath};
			}
		}
		
		/* Return Default if it exists and is not empty */
		String defaultRoute = getNodeValue("//" + DEFAULT_ROUTE_TAG, xPath, responseTypeDoc);
		if (defaultRoute != null && !defaultRoute.equals("")) {
			String routeXPath = "//" + DEFAULT_ROUTE_TAG + "//";
			String templatePath = getNodeValue(routeXPath + TEMPLATE_FILE_PATH_TAG, xPath, responseTypeDoc);
			String mappingPath = getNodeValue(routeXPath + MAPPING_FILE_PATH_TAG, xPath, responseTypeDoc);
			return new String[] {mappingPath, templatePath};
		}
		
		// Stays null when no route matched and no usable default exists; postProcess turns that
		// into an error.
		return result;
    }
    
    private boolean evaluateRules(NodeList ruleSet, Document doc, XPath xPath) throws HandlerException {
		// Rules are ANDed and checking stops at the first failure. An empty set yields true.
		for (int i=0; i<ruleSet.getLength(); i++) {
			if (!evaluateRule(ruleSet.item(i), doc, xPath)) {
				return false;
			}
		}
		return true;
	}
    
    private boolean evaluateRule(Node currRule, Document doc, XPath xPath) throws HandlerException {
    	NamedNodeMap nodeMap = currRule.getAttributes();
    	
    	// Each Rule needs both an "xPath" and a "value" attribute; the names are case-sensitive.
    	String xPathExpr = ((Attr)nodeMap.getNamedItem(XPATH_TAG)).getTextContent();
    	String value = ((Attr)nodeMap.getNamedItem(XPATH_VALUE_TAG)).getTextContent();
    	
    	if (value == null) {
    		throw new HandlerException("The Rule value is invalid for expression: " + xPathExpr);
    	}
    	// "||" value indicates: return for match on ANY node matching the given expr
		if (value.length() > 2) {
			if (value.substring(0,2).equals("||")) {
		    	NodeList nodeList = getNodeSet(xPathExpr, xPath, doc);
		    	return checkAnyNodeMatch(nodeList, value.substring(2));
	    	}
	    	// "##" value indicates: return for match on ALL nodes matching given expr
	    	else if (value.substring(0,2).equals("##")) {
		    	NodeList nodeList = getNodeSet(xPathExpr, xPath, doc);
		    	return checkAllNodeMatch(nodeList, value.substring(2));
	    	}
		}
    	
    	// boundary "%" value means return ANY node with a value with SUBSTRING matching
    	if (value.startsWith("%") && value.endsWith("%")) {
    		String innerValue = value.substring(1, value.length() - 1);
    		NodeList nodeList = getNodeSet(xPathExpr, xPath, doc);
    		return checkAnyNodeSubstringMatch(nodeList, innerValue);
    	}
    	// "!null" value indicates: return true if there is a non-null value.
    	if (value.equals("!null")) {
    		String messageValue = getNodeValue(xPathExpr, xPath, doc);
    		return messageValue != null;
    	}
    	// "null" value indicates: return true if expression doesn't exist.
    	if (value.equals("null")) {
    		NodeList nodeList = getNodeSet(xPathExpr, xPath, doc);
    		return nodeList.getLength() == 0;
    	}
	    // "$" value indicates: return EQUALS for document node mapped by xPathExpr ie: data value in XML document
    	if (value.length() > 0 && value.substring(0,1).equals("$")) {
    		String innerValue = value.substring(1);
    		if (innerValue.equals(getNodeValue(xPathExpr, xPath, doc))) {
    			return true;
    		}
    		else { return false; }
    	}
    	else {
    		throw new HandlerException("Rule could not be evaluated. Expression: " + xPathExpr + " value: " + value);
    	}
    }
    
	private boolean checkAnyNodeSubstringMatch(NodeList nodeList, String val) {
		for (int i=0; i<nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			// The match is case-sensitive and checks each node's full text content, including
			// descendants.
			if (node.getTextContent().indexOf(val) != -1) {
				return true;
			}
		}
		return false;
	}

	private boolean checkAnyNodeMatch(NodeList nodeList, String val) {
		for (int i=0; i<nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getTextContent().equals(val)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean checkAllNodeMatch(NodeList nodeList, String val) {
		for (int i=0; i<nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (!node.getTextContent().equals(val)) {
				return false;
			}
		}
		return true;
	}
	
}
