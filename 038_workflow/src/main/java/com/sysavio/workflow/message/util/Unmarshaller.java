/*
 * Rebuilds a WorkflowMessage from a DOM document. The root element's UID, Type and RequestKey
 * attributes create the message first. The command, then the source and response destination, then
 * the parameter list are read into it, each located by an XPath search. Parameters become a tree
 * of Tree nodes with Scalar leaves, nested as the Parameter, List and ListItem elements nest. Any
 * exception raised along the way reaches the caller as a MarshalException.
 */
package com.sysavio.workflow.message.util;

import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.IDevice;
import com.sysavio.workflow.comm.ISource;
import com.sysavio.workflow.comm.TCPDevice;
import com.sysavio.workflow.message.IMessageKey;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageKeyImpl;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Unmarshals an WorkflowMessage instance from a DOM Document instance.
 *
 */
public class Unmarshaller
{
	private static Logger logger = Logger.getLogger(Unmarshaller.class);
	
	/**
	 * Unmarshaller an WorkflowMessage from the specified DOM Document.
	 * 
	 * @param document a DOM Document containing a WorkflowMessage
	 * @return A new WorkflowMessage instance from the contents of document
	 * @throws MarshalException
	 */
	public static WorkflowMessage unmarshal(Document document)
	throws MarshalException
	{
	    WorkflowMessage message = null;
	    
	    try
	    {
    	    Element root = document.getDocumentElement();
    	    String uid = root.getAttribute("UID");
    	    String type = root.getAttribute("Type");
    	    String key = root.getAttribute("RequestKey");
    		// A Type that names no MessageType constant makes valueOf throw
    		// IllegalArgumentException, which the catch below wraps.
    		message = createWorkflowMessage(uid, type, key);
    		unmarshalCommand(document, message);
    		unmarshalProperties(document, message);
            unmarshalMultiLevelParameters(document, message);
        }
        catch(Exception e)    
        {
            // Runtime failures such as a NullPointerException from a Parameter without a Value, or
            // a NumberFormatException from a bad Port, are wrapped here too.
            throw new MarshalException("Failed to unmarshal the document", e);
        }
		return message;
	}
    
    private static void unmarshalMultiLevelParameters(Document document, WorkflowMessage message)
    throws XPathExpressionException
    {
        XPath xpath = XPathFactory.newInstance().newXPath();
        // The leading // matches a ParameterList under a MessageBody at any depth; with NODE the
        // first match in document order is returned, or null if there is none.
        Element parameterList = (Element)xpath.evaluate(
                "//MessageBody/ParameterList", 
                document, 
                XPathConstants.NODE);

        if(parameterList != null && 
                parameterList.getChildNodes().getLength() > 0)
        {
            WorkflowPayload payload = message.getPayload();
            // The payload root is cast to Tree, so parameters are added as its direct children.
            AbstractTree tree = payload.getPayload();
            NodeList parameters = parameterList.getChildNodes();
            for(int i = 0; i < parameters.getLength(); i++)
            {
                Node node = parameters.item(i);
                // Whitespace text and other non-element nodes are skipped, and elements with any
                // tag other than Parameter or List are ignored.
                if(node instanceof Element)
                {
                    Element e = (Element)node;
                    String tag = e.getTagName();
                    if(tag.equals("Parameter"))
                    {
                        unmarshallScalar(e, (Tree) tree);
                    }
                    else if(tag.equals("List"))
                    {
                        unmarshallTree(e, (Tree) tree);
                    }
                }
            }
        }
    }

    /**
     * Adds a Tree keyed by the List's Name to the parent, then fills it from the List's children.
     * A direct Parameter becomes a keyed scalar node. Each ListItem becomes its own keyed Tree
     * holding its Parameters and any nested Lists, which recurse through this method. For example,
     * a List a holding ListItem x holding Parameter p with Value 1 gives a, then x, then p, then
     * Scalar "1".
     */
    private static void unmarshallTree(Element element, Tree tree)
    {
        String elementKey = element.getAttribute("Name");
        AbstractTree absTree = new Tree(elementKey);
        // The node joins the parent before it is filled, so siblings keep document order.
        tree.add(absTree);
        NodeList listItems = element.getChildNodes();
        for(int i = 0; i < listItems.getLength(); i++)
        {
            Node node = listItems.item(i);
            if(node instanceof Element)
            {
                Element listItem = (Element)node;
                String tag = listItem.getTagName();
                
                if(tag.equals("Parameter"))
                {
                    unmarshallScalar(listItem, (Tree) absTree);
                }
                else if(tag.equals("ListItem"))
                {
                    String listItemKey = listItem.getAttribute("Name");
                    AbstractTree listItemTree = new Tree(listItemKey);
                    absTree.add(listItemTree);
                    NodeList listItemParams = listItem.getChildNodes();
                    for(int j = 0; j < listItemParams.getLength(); j++)
                    {
                        Node paramNode = listItemParams.item(j);
                        if(paramNode instanceof Element)
                        {
                            Element parameter = (Element)paramNode;
                            String paramTag = parameter.getTagName();
                            if(paramTag.equals("Parameter"))
                            {
                                unmarshallScalar(parameter, (Tree) listItemTree);
                            }
                            else if(paramTag.equals("List"))
                            {
                                unmarshallTree(parameter, (Tree) listItemTree);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps the value in a Tree keyed by the Name with exactly one Scalar child.
     * getElementsByTagName searches all descendants, so the first Value at any depth is used; a
     * Parameter with no Value makes item(0) null and the call below throws.
     */
    private static void unmarshallScalar(Element parameter, Tree tree)
    {
        String parameterKey = parameter.getAttribute("Name");
        Element value = 
        (Element)parameter.getElementsByTagName("Value").item(0);
        String parameterValue = value.getTextContent();
        AbstractTree scalar = new Tree(parameterKey);
        scalar.add(new Scalar(parameterValue));
        tree.add(scalar);
    }
    
    private static void unmarshalProperties(Document document, WorkflowMessage message)
    throws XPathExpressionException
	{
		// Extract the source device from the document.	
		XPath xpath = XPathFactory.newInstance().newXPath();
    	Element e = (Element)xpath.evaluate(
    			"//WFSMessage/Source", 
    			document, 
    			XPathConstants.NODE);
    	if(e != null && e.hasChildNodes())
    	{
    		NodeList nodes = e.getChildNodes();
    		String name = e.getAttribute("Name");
    		// The Source's Name attribute is passed only to createDevice, which uses it for URL
    		// devices.
    		logger.debug("Source name = " + name);
            // Only the first element child of the Source is used
            for(int i = 0; i < nodes.getLength(); i++)
            {
                // Only the first element child of the Source is turned into a device.
                if(nodes.item(i) instanceof Element)
                {
                    Element deviceElement = (Element)nodes.item(i);
                    logger.debug("Device Element = " + deviceElement.getNodeName());
                    // A child whose tag is neither URL nor Host gives a null device, so the source
                    // is set to null.
                    ISource source = (ISource)createDevice(name, deviceElement);
                    message.setSource(source);
                    break;
                }
            }
    	}

		
    	e = (Element)xpath.evaluate(
    			"//WFSMessage/ResponseDestination", 
    			document, 
    			XPathConstants.NODE);
    	// Without a ResponseDestination element that has children, the message keeps no response
    	// destination.
    	if(e == null || !e.hasChildNodes()) return;
    	NodeList nodes = e.getChildNodes();
    	
		for(int i = 0; i < nodes.getLength(); i++)
		{
            if(nodes.item(i) instanceof Element)
            {
                Element deviceElement = (Element)nodes.item(i);
                // No name is passed for the response destination, and only its first element child
                // is used.
                IDestination responseDestination = (IDestination)createDevice(null, deviceElement);
                message.setResponseDestination(responseDestination);
                break;
            }
		}
	}

	/**
	 * A URL element gives an HTTPDevice built from its text and the given name. A Host element
	 * gives a TCPDevice from its IP and optional Port attributes, without the name. Any other tag
	 * returns null.
	 */
	private static IDevice createDevice(String name, Element deviceElement)
	{
		IDevice device = null;
		
		if("URL".equals(deviceElement.getTagName()))
		{
			String url = deviceElement.getTextContent();
            device = new HTTPDevice(url, name);
		}
		else if("Host".equals(deviceElement.getTagName()))
		{
			// A Host with no IP attribute makes getNamedItem return null, and the call throws
			// NullPointerException.
			String ip = deviceElement.getAttributes().getNamedItem("IP").getTextContent();
			Node portNode = deviceElement.getAttributes().getNamedItem("Port");
			String portString = portNode == null ? null : portNode.getTextContent();
			// An absent Port gives 0 and Port="8080" gives 8080; a non-numeric Port throws
			// NumberFormatException.
			int port = portString == null ? 0: Integer.parseInt(portString); 
			device = new TCPDevice(ip, port);
		}
		
		return device;
	}
	
	private static WorkflowMessage createWorkflowMessage(String uid, String type, String key)
	{
		IMessageUID messageUID = new MessageUIDImpl(uid);
		IMessageKey messageKey = new MessageKeyImpl(key);
		WorkflowMessage.MessageType messageType = 
			WorkflowMessage.MessageType.valueOf(type);
		WorkflowMessage message =
			new WorkflowMessage(messageUID, messageKey, messageType);
		
		return message;
	}
	
	private static void unmarshalCommand(Document document, WorkflowMessage message)
	throws Exception
	{
    	XPath xpath = XPathFactory.newInstance().newXPath();
    	Element e = 
    		(Element)xpath.evaluate(
    			"//Command", 
    			document, 
    			XPathConstants.NODE);

    	// The //Command search takes the first Command element anywhere in the document; without
    	// one the message is left with no command.
    	if(e == null)
    	{
    	    // No command in this message.   It can happen.
    	    return;
    	}
    	
		WPCLCommand command = new WPCLCommand(e.getAttribute("Name"));

		// Unlike body parameters, command parameters carry their value in a Value attribute. For
		// example, <Parameter Name="id" Value="7"/> leads to addParameter("id", "7").
		for(int i = 0; i < e.getChildNodes().getLength(); i++)
		{
		    Node node = e.getChildNodes().item(i);
		    if(node instanceof Element)
		    {
    		    Element child = (Element)node;
    		    // Command child should always be "Parameter" elements.
    		    String name = child.getAttribute("Name");
    		    // Under DOM rules getAttribute returns an empty string rather than null when the
    		    // attribute is absent.
    		    String value = child.getAttribute("Value");
    			command.addParameter(name, value);
		    }
		}
		// The command is attached only after all its parameters have been added.
		message.setCommand(command);
	}
	
}
