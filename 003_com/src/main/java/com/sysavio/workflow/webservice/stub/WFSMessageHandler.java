/*
 * Recognises WFSMessage documents and turns one into an acknowledgement by editing it in place.
 * The root gets Type="ack", and only Parameter elements named house-material-id or
 * broadcast-material-id are kept. The returned document is the input object itself, so the
 * caller's copy changes too.
 */
package com.sysavio.workflow.webservice.stub;

import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WFSMessageHandler {

    public final String MESSAGE_WFS_TAG = "WFSMessage";
    public final String MESSAGE_WFS_ATTRIBUTE = "Type";
    public final String MESSAGE_WFS_ATTRIBUTE_VALUE = "ack";
    public final String MESSAGE_WFS_PARAMETER = "Parameter";
    public final String MESSAGE_WFS_PARAMETER_ATTRIBUTE = "Name";
    public final String MESSAGE_WFS_PARAMETER_ATTRIBUTE_REQUIRED1 = "house-material-id";
    public final String MESSAGE_WFS_PARAMETER_ATTRIBUTE_REQUIRED2 = "broadcast-material-id";

    private static final Logger logger = Logger.getLogger(WFSMessageHandler.class);

    public boolean isWFSMessage(Document inputDoc) {
        Element inputRoot = inputDoc.getDocumentElement();
        String inputRootName = inputRoot.getNodeName();
        // Compares the root's qualified node name, so a prefixed root such as x:WFSMessage does
        // not match.
        if (MESSAGE_WFS_TAG.equals(inputRootName)) {
            return true;
        }
        return false;
    }

    public Document makeWFSResponseDocument(Document inputDoc) throws ParserConfigurationException {
        logger.info("Entering MakeWFSResponseDocument");

        Element inputRoot = inputDoc.getDocumentElement();
        inputRoot.setAttribute(MESSAGE_WFS_ATTRIBUTE, MESSAGE_WFS_ATTRIBUTE_VALUE);

        // getElementsByTagName searches the whole document, so Parameter elements at any depth are
        // filtered.
        NodeList parameters = inputDoc.getElementsByTagName(MESSAGE_WFS_PARAMETER);

        // Nodes to drop are collected first because the NodeList is live: removing them inside the
        // first loop would shift later items down and skip some.
        ArrayList<Node> removeList = new ArrayList<Node>();
        for (int i = 0; i < parameters.getLength(); i++) {
            Node parameter = parameters.item(i);
            // A Parameter without a Name attribute yields an empty string and is therefore
            // removed.
            String parameterName = ((Element) parameter).getAttribute(MESSAGE_WFS_PARAMETER_ATTRIBUTE);
            if (! (parameterName.equals(MESSAGE_WFS_PARAMETER_ATTRIBUTE_REQUIRED1) || parameterName.equals(MESSAGE_WFS_PARAMETER_ATTRIBUTE_REQUIRED2))) {
                removeList.add(parameter);
            }
        }

        logger.info("To Be removed: " + removeList.size());

        for (int i = 0; i < removeList.size(); i++) {
            Node parameter = removeList.get(i);
            parameter.getParentNode().removeChild(parameter);
        }

        logger.info("Exiting MakeWFSResponseDocument");
        return inputDoc;
    }
    
}
