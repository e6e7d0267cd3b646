/*
 * Reads mapping XML files into lists of source/destination XPath pairs, loading each file through
 * the configuration's class loader with its default config path prepended to the file name.
 * loadXPathPairs turns every Mapping element in the file into one pair, using the Node overload of
 * addNodeContentsToList. The deprecated loadXPathRepeatParameter instead finds the single
 * RepeatMapping under the xPathConfiguration root and adds its Mapping children to one repeat
 * parameter. Loading and parsing failures are rethrown as HandlerException.
 */
package com.sysavio.workflow.adaptor.handler;

import com.sysavio.workflow.adaptor.conf.IHandlerConfiguration;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads mapping files into lists of parameter pairs.
 * 
 *
 */
public class XPathPairLoader {

	/**
	 * Absolute path, evaluated against the whole document; the two tag names below are evaluated
	 * relative to the RepeatMapping node and also compared with child element names.
	 */
	private static final String XPAIR_REPEAT_TAG_NAME = "/xPathConfiguration/RepeatMapping";
    private static final String XPAIR_SOURCE_TAG_NAME = "SourceXPath";
    private static final String XPAIR_DESTINATION_TAG_NAME = "DestinationXPath";
    
    private IHandlerConfiguration configuration;
    
    /**
     * JAXP XPath objects are not thread-safe, so each thread gets its own, and callers reset it
     * before use to drop resolvers set by earlier use on that thread.
     */
    private static final ThreadLocal<XPath> XPATH = new ThreadLocal<XPath>() {
        @Override
        protected XPath initialValue() {
            XPathFactory factory = XPathFactory.newInstance();
            return factory.newXPath();
        }
    };
    
    public XPathPairLoader(IHandlerConfiguration configuration) {
        this.configuration = configuration;
    }
    
    /**
     * Reads the repeat nodes from an xPath configuration file and sets them as the repeat parameter.
     * @param fileName
     * @return
     * @throws HandlerException
     */
    @Deprecated
    public XPathRepeatParameter loadXPathRepeatParameter(String fileName) throws HandlerException {
        XPathRepeatParameter repeat = null;
        try {
            ClassLoader loader = configuration.getClassLoader();
            String configPath = configuration.getDefaultConfigPath();
            Document document = XMLDocumentUtility.loadFile(loader, configPath + fileName);
            // look for the repeat mapping node
            XPath xPath = XPATH.get();
            xPath.reset();
            Node node = (Node) xPath.evaluate(XPAIR_REPEAT_TAG_NAME, document, XPathConstants.NODE);
            // A file without RepeatMapping yields null, not an exception.
            if (node == null) {
            	return null;
            }
            Node source = (Node) xPath.evaluate(XPAIR_SOURCE_TAG_NAME, node, XPathConstants.NODE);
            Node destination = (Node) xPath.evaluate(XPAIR_DESTINATION_TAG_NAME, node, XPathConstants.NODE);
            // If SourceXPath or DestinationXPath is absent, the null dereference here ends up
            // wrapped in the HandlerException below.
            repeat = new XPathRepeatParameter(source.getTextContent(), destination.getTextContent());
            // Relative expression, so only direct Mapping children of RepeatMapping are read.
            NodeList paths = (NodeList) xPath.evaluate("Mapping", node, XPathConstants.NODESET);
            for (int i = 0; i < paths.getLength(); i++) {
                IXPathPairParameter pair = addNodeContentsToList(paths.item(i));
                repeat.addXPathPairParameter(pair);
            }
           
        } catch (Exception e) {
            // This also catches the HandlerException from an invalid Mapping, keeping it only as
            // the cause.
            throw new HandlerException("Failed to load document " + fileName, e);
        }
        return repeat;
    }
    
    /**
     * Loads an xPath document that has the following format:
     * <xPathTranformation>
     *    <Mapping>
     *        <SourceXPath>...</SourceXPath>
     *        <DestinationXPath>...</DestinationXPath>
     *        ...
     *    </Mapping>
     * </xPathTranformation>
     * @param fileName
     * @return
     * @throws HandlerException
     */
    public List<IXPathPairParameter> loadXPathPairs(String fileName) throws HandlerException {
        List<IXPathPairParameter> pairs = new ArrayList<IXPathPairParameter>();
        try {
            ClassLoader loader = configuration.getClassLoader();            
            String configPath = configuration.getDefaultConfigPath();            
            Document doc = XMLDocumentUtility.loadFile(loader, configPath + fileName);    
            // Matches Mapping elements at any depth in document order, so the root name is never
            // checked and Mapping elements inside a RepeatMapping are included too.
            NodeList nodeSet = doc.getElementsByTagName("Mapping");
            pairs = addNodeContentsToList(nodeSet);
        } catch (IOException ex) {
            throw new HandlerException("Could not read from mapping file.",ex);
        }
        catch ( Exception ex ) {
            // An invalid Mapping's HandlerException is rewrapped here under the parse-failure
            // message.
            throw new HandlerException("Could not parse DOM document.",ex);
        }
        return pairs;
    }    

    /**
     * Creates a List<IXPathPairParameter> based on the given  Node Set
     * @param nodeSet
     * @return
     * @throws HandlerException
     */
	private List<IXPathPairParameter> addNodeContentsToList(NodeList nodeSet) throws HandlerException {
		List<IXPathPairParameter> pairs = new ArrayList<IXPathPairParameter>();
        // for each "Mapping" node
        for (int i = 0; i < nodeSet.getLength(); i++) {
            IXPathPairParameter pair = addNodeContentsToList(nodeSet.item(i));
            pairs.add(pair);
        }
		return pairs;
	}

	/**
	 * Creates a IXPathPairParameter for a specific Node
	 * @param currentNode
	 * @return
	 * @throws HandlerException
	 */
	private IXPathPairParameter addNodeContentsToList(Node currentNode) throws HandlerException {
		NodeList children = currentNode.getChildNodes();
		String sourcePath = null;
		String destPath = null;
		// Only direct children are checked; if a tag repeats, the last occurrence wins, and text
		// content is kept untrimmed, whitespace included.
		for (int j = 0; j < children.getLength(); j++) {
		    if (children.item(j).getNodeName().equals(XPAIR_SOURCE_TAG_NAME)) {
		        sourcePath = children.item(j).getTextContent();
		    }
		    else if (children.item(j).getNodeName().equals(XPAIR_DESTINATION_TAG_NAME)) {
		        destPath = children.item(j).getTextContent();
		    }
		}
		// An empty element gives "" rather than null, so it passes this check; only a missing
		// element fails it.
		if (sourcePath != null && destPath != null) {
			return new XPathPairParameterImpl(sourcePath, destPath);
		} else {
		    throw new HandlerException("XPath Mapping file is invalid.");
		}
	}
}
