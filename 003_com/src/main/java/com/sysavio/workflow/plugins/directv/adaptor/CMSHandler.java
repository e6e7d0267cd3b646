package com.sysavio.workflow.plugins.directv.adaptor;

import com.sysavio.workflow.adaptor.conf.IHandlerConfiguration;
import com.sysavio.workflow.adaptor.handler.HandlerException;
import com.sysavio.workflow.adaptor.handler.IHandler;
import com.sysavio.workflow.adaptor.handler.XMLTemplateHandler;
import com.sysavio.workflow.message.HTTPMessage;
import com.sysavio.workflow.message.HTTPPayload;
import com.sysavio.workflow.message.IMessage;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The Class CMSHandler.
 */
public class CMSHandler extends XMLTemplateHandler implements IHandler {

	/** The logger. */
	private static final Logger logger = Logger.getLogger(CMSHandler.class);

	/** The Constant BUNDLE_NAME. */
	private static final String BUNDLE_NAME =
			CMSHandler.class.getPackage().getName() + ".cmshandler";
	
	/**
	 * These are bundle keys. The content-type strings compared against are read from the bundle.
	 */
	private static final String CONTENT_TYPE_TRAILER = "CONTENT_TYPE_TRAILER";
	private static final String CONTENT_TYPE_MOVIE = "CONTENT_TYPE_MOVIE";
	
	/** The resource bundle. */
	private ResourceBundle bundle;	

	/**
	 * Instantiates a new CMS handler.
	 */
	public CMSHandler() {
		super();
		// Uses this class's own class loader to find the bundle.
		this.bundle = ResourceBundle.getBundle(BUNDLE_NAME);
	}
	
	/**
	 * Instantiates a new CMS handler.
	 * 
	 * @param conf the conf
	 */
	public CMSHandler(final IHandlerConfiguration conf) {
		super(conf);
		ClassLoader loader = conf.getClassLoader();
		// The bundle is looked up through the configured class loader, so the properties file can
		// live inside the plugin.
		this.bundle = ResourceBundle.getBundle(BUNDLE_NAME, 
				Locale.getDefault(), 
				loader);
	}

	/* (non-Javadoc)
	 * @see com.sysavio.workflow.adaptor.handler.XMLTemplateHandler
	 */
	public IMessage process(final IMessage message) throws HandlerException {
		// Only trailer and movie content is rewritten. Any other type is returned exactly as the
		// template produced it.
		HTTPMessage ret = (HTTPMessage)super.process(message);
		HTTPPayload payload = (HTTPPayload)ret.getPayload();
		String input = message.getPayload().getContent();
		String output = payload.getContent();
		Document source = this.getDOMDocumentFromString(input);
		Document destination = this.getDOMDocumentFromString(output);
		
		String type = this.getContentType(source);
		// The XPath string result is empty, never null, when nothing matches, so an absent content
		// type simply fails both comparisons.
		if (this.bundle.getString(CONTENT_TYPE_TRAILER).equals(type) ||
			this.bundle.getString(CONTENT_TYPE_MOVIE).equals(type)) {
			Element e = this.getElement(
					destination,
					this.bundle.getString("WPCL_HOUSE_MATERIAL_ID_XPATH")
					);
		    // The template output has to contain both material id elements. getElement returns
		    // null when one is absent.
		    e.getParentNode().removeChild(e);

		    e = this.getElement(
					destination,
					this.bundle.getString("WPCL_BROADCAST_MATERIAL_ID_XPATH")
					);
		    e.getParentNode().removeChild(e);	
	    
		    // now move the materials 
		    NodeList materials = this.getMaterials(source);
		    // Materials are read from the incoming message and written into the template output,
		    // not the other way round.
		    for (int i = 0; i < materials.getLength(); i++) {
		        this.transformMaterial(materials.item(i), destination);    	
		    }			
		} else {
			return ret;
		}
	    // The payload is rewritten only on this path; the branch above returns it untouched.
	    output = this.getXMLFromDocument(destination);
	    payload.setContent(output);
		return ret;	
	}

	/* (non-Javadoc)
	 * @see com.sysavio.workflow.adaptor.handler.XMLTemplateHandler
	 */
	public IMessage postProcess(final IMessage msg) throws HandlerException {
		HTTPMessage ret = (HTTPMessage)super.postProcess(msg);
		HTTPPayload payload = (HTTPPayload)ret.getPayload();
		
		String output = payload.getContent();
		Document destination = this.getDOMDocumentFromString(output);
		// Runs on the template output alone and removes optional elements left without data.
		removeEmptyElements(destination);		
	    output = this.getXMLFromDocument(destination);
	    payload.setContent(output);
		return ret;	
	}

	/**
	 * Removes optional tags from CMS command when no data was provided.
	 * 
	 * @param source the CMS command
	 * 
	 * @throws HandlerException if something goes wrong
	 */
	private void removeEmptyElements(Document source) throws HandlerException {
		String path = this.bundle.getString("HOUSE_MATERIAL_ID_XPATH");
		// Order matters when id elements lie inside materials. A material is dropped only once it
		// holds no element children, so its empty ids have to go first.
		this.removeEmptyMaterialIdElements(source, path);
		
		path = this.bundle.getString("BROADCAST_MATERIAL_ID_XPATH");
		this.removeEmptyMaterialIdElements(source, path);
		
		path = this.bundle.getString("MATERIAL_XPATH");
		this.removeEmptyMaterialElements(source, path);
	}

	/**
	 * Removes empty material elements.
	 * 
	 * @param source the source
	 * @param path the path
	 * 
	 * @throws HandlerException the handler exception
	 */
	private void removeEmptyMaterialElements(Document source, String path) throws HandlerException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			NodeList nodes = (NodeList)xpath.evaluate(path, source, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
			
				// Counts as empty when every child is a text node, which includes having no
				// children at all. A single element child keeps the material.
				int count = node.getChildNodes().getLength();
				boolean remove = true;
				for (int j = 0; j < count; j++) {
					Node child = node.getChildNodes().item(j);
					remove = remove && child instanceof Text;
				}
				if (remove) {			
					Node parent = node.getParentNode();
					parent.removeChild(node);		
				}
			}
		} catch (Exception e) {
			throw new HandlerException(e);
		}
	}

	/**
	 * Removes empty material id elements.
	 * 
	 * @param source the source
	 * @param path the path
	 * 
	 * @throws HandlerException the handler exception
	 */
	private void removeEmptyMaterialIdElements(Document source, String path) throws HandlerException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			NodeList nodes = (NodeList)xpath.evaluate(path, source, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
		    
				// An id element is removed only when it has no child nodes at all. Even whitespace
				// text keeps it.
				if (!node.hasChildNodes()) {			
					Node parent = node.getParentNode();
					parent.removeChild(node);		
				}
			}				
		} catch (Exception e) {
			throw new HandlerException(e);
		}
	}
	
	/**
	 * Gets the content type.
	 * 
	 * @param source the source
	 * 
	 * @return the content type
	 * 
	 * @throws HandlerException if things go wrong
	 */
	private String getContentType(Node source) throws HandlerException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		String type = null;
		String path = this.bundle.getString("CONTENT_TYPE_XPATH");	    	
		try {
			type = (String)xpath.evaluate(path, source);
		} catch (Exception e) {
			throw new HandlerException(e);
		}
		return type;
	}
	
	/**
	 * Gets the materials.
	 * 
	 * @param source the source
	 * 
	 * @return the materials
	 * 
	 * @throws HandlerException if things go wrong
	 */
	private NodeList getMaterials(Document source) throws HandlerException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList nodes = null;
		String path = this.bundle.getString("MATERIAL_XPATH");
		try {
			nodes = (NodeList)xpath.evaluate(path, source, XPathConstants.NODESET);
		} catch (Exception e) {
			throw new HandlerException(e);
		}
		return nodes;
	}
	
	/**
	 * The input file has information inside a material node that implies where
	 * this information needs to go in the destination document. This transforms
	 * the material node info into the 3 appropriate xml nodes in the destination
	 * document.
	 * 
	 * @param node the material node
	 * @param destination the destination document
	 * 
	 * @throws HandlerException if things go wrong
	 */
	private void transformMaterial(Node node, Document destination) throws HandlerException {
		XPath xpath = XPathFactory.newInstance().newXPath();
	    try {
			String target = xpath.evaluate(this.bundle.getString("TARGET_XPATH"), node);
		    // A target is required. The XPath string result is empty when the element is missing.
		    if (target == null || target.length() == 0) {
		    	throw new HandlerException("No target specified");
		    }
		    logger.debug("Target " + target);
		    // The target is appended to parameter names. For example, target "2" selects target2,
		    // houseMaterialId2 and broadcastMaterialId2. The target parameter has to exist, while
		    // the id parameters may be missing.
		    Element e = this.getParameterValue(
		    		destination,
		    		"target" + target);
		    e.setTextContent(Boolean.TRUE.toString());		
		        
		    String house = xpath.evaluate(
		    		this.bundle.getString("HOUSE_MATERIAL_ID"), 
		    		node);
		    // Empty ids leave the destination value as the template produced it.
		    if (house.length() > 0) {
		    	logger.debug("House " + house);
			    e = this.getParameterValue(
			    		destination,
			    		"houseMaterialId" + target);
			    if (e != null) {
			    	e.setTextContent(house);
			    }
		    }
		    String broadcast = xpath.evaluate(
		    		this.bundle.getString("BROADCAST_MATERIAL_ID"),
		    		node);
		    if (broadcast.length() > 0) {
		    	logger.debug("Broadcast " + broadcast);
			    e = this.getParameterValue(
			    		destination,
			    		"broadcastMaterialId" + target);
			    if (e != null) {
			    	e.setTextContent(broadcast);
			    }
		    }
		    
		} catch (Exception e) {
			// This also wraps the HandlerException thrown above for a missing target.
			throw new HandlerException(e);
		}	
		
	}

	/**
	 * Gets the Value element of the Parameter with the given name. The name is
	 * bound as an XPath variable so that input text cannot alter the expression.
	 * 
	 * @param node the node
	 * @param parameterName the parameter name
	 * 
	 * @return the element
	 * 
	 * @throws HandlerException if things go wrong
	 */
	private Element getParameterValue(Node node, final String parameterName) throws HandlerException {
	    XPath xpath = XPathFactory.newInstance().newXPath();
	    // The resolver returns parameterName for every variable name. The expression uses only
	    // $name.
	    xpath.setXPathVariableResolver(new XPathVariableResolver() {
	    	public Object resolveVariable(QName variableName) {
	    		return parameterName;
	    	}
	    });
	    try {
	    	// "//" searches the whole document whatever node is passed in. The first match in
	    	// document order is returned, or null when there is none.
	    	return (Element)xpath.evaluate("//Parameter[@Name=$name]/Value",
	    				node,
	    				XPathConstants.NODE);
	    } catch (Exception e) {
	    	throw new HandlerException(e);
	    }
	}

	/**
	 * Gets the element.
	 * 
	 * @param node the node
	 * @param name the name
	 * 
	 * @return the element
	 * 
	 * @throws HandlerException if things go wrong
	 */
	private Element getElement(Node node, String name) throws HandlerException {
	    XPath xpath = XPathFactory.newInstance().newXPath();
	    Element element = null;
	    try {
	    	// A match that is not an Element fails the cast inside the try and surfaces as a
	    	// HandlerException. No match gives null.
	    	element =
	    		(Element)xpath.evaluate(name, 
	    				node, 
	    				XPathConstants.NODE);
	   } catch (Exception e) {
	    	throw new HandlerException(e);
	   }
	   return element;
	}
	
}
