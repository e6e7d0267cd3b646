/*
 * Loads the default-auth.xml classpath resource once, when constructed, and keeps every action
 * element found in it for callers to read through getActions. A failure anywhere in reading,
 * parsing or querying stops construction with a RuntimeException, so a built instance has its
 * action list set.
 */
package com.sysavio.workflow.web.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AuthXMLParser {
    
    private NodeList actions;

    /**
     * Parses the default auth.xml file and keeps the nodeList of its action nodes,
     * and it does this using standard XPath navigation.
     *
     */
    public AuthXMLParser() {
        Document document = null;

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

            dbFactory.setValidating(false);

            //input stream
            try (InputStream xmlInput = getClass().getClassLoader().getResourceAsStream(
                    "com/sysavio/workflow/web/default-auth.xml")) {

                DocumentBuilder builder = dbFactory.newDocumentBuilder();

                document = builder.parse(xmlInput);
            }

            XPath xpath = XPathFactory.newInstance().newXPath();
            // The //action expression matches action elements at any depth, not only direct
            // children of the root; a file with none gives an empty list, not null.
            actions = (NodeList) xpath.evaluate("//action", document.getDocumentElement(),
                    XPathConstants.NODESET);

        } catch (Exception e) {
            // Wraps the checked parser and XPath exceptions; a missing resource also lands here,
            // because parsing a null stream throws.
            throw new RuntimeException("Failed to read default authorization configuration", e);
        }
    }

    public NodeList getActions() {
        return actions;
    }
}
