package com.sysavio.workflow.messageprocessor.locate;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.ICacheService;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Strategy objects that tries to locate a token by message composite key matching.
 * <p>
 * This matching is done by searching for fields inside a message payload
 * and comparing them with the process properties. The names of the fields to match
 * are defined directly into the process definition.
 * <p>
 * The token will match only if all the composite key elements match.
 */
public class CompositeKeyMatcher extends AbstractTokenLocator {
    

    private static final Logger logger = Logger.getLogger(CompositeKeyMatcher.class);

    /**
     * Tries to locate the token described by the message, using
     * Composite Key Matching.
     *
     * @see ITokenLocatorStrategy#locate(WorkflowMessage)
     */
    @Override
    public Token locate(WorkflowMessage message) throws TokenLocatorException {

        // Every cached process is scanned and the first token that correlates is returned. When
        // several tokens match, the order of the cache keys decides which one wins.
        ICacheService<WorkflowProcess> cache = 
        (ICacheService<WorkflowProcess>)ServiceRegistry.getDefault().lookup("Process Cache");
        

        for (Serializable id: cache.getKeys()) {

            WorkflowProcess process = cache.get(id);
            for (CustomToken token: process.findAllTokens()) {
                logger.debug(token + ", trying to match message " + message.getMessageUID());
                boolean match = correlateToken(message, token);
                if (match) {
                    return token;
                }
            }
        }
        // Matching token not found.
        return null;
    }

    /**
     * Return true if the given token needs the given message.
     * @throws TokenLocatorException if encounters problems when matching message keys
     *         to token keys.
     */
    protected boolean correlateToken(WorkflowMessage message, CustomToken token) 
    throws TokenLocatorException {
        // Only RUNNING, BUSY and QUEUED tokens may take a message. Any other status is skipped
        // before the configuration is read.
        if (token.getStatus() != ProcessStatus.RUNNING &&
            token.getStatus() != ProcessStatus.BUSY &&
            token.getStatus() != ProcessStatus.QUEUED) {
            return false;
        }
        
        Node node = getNode(token);
        // The message UID must appear in the node's configuration before keys are compared. A node
        // with no action or delegation never matches.
        if (!needsMessage(node, message)) {
            return false;
        }
        
        // The token is waiting for a message, perform the composite key match.

        // Get the composite key elements from configuration.
        Map<String, String> keys = getCorrelationKeys(node);
        
        // Starting at true means a node with no keys section matches on the UID check alone.
        boolean match = true;
        for (String key : keys.keySet()) {
            // The composite key is made out of elements:
            // name of token property and message parameter name.
            String prop = keys.get(key);

            Object variable = token.getProcessInstance().getContextInstance().getVariable(key);
            if (variable == null) {
                return false;
            }
            String variableValue = variable.toString();
            logger.debug("Variable " + key + " value " + variableValue + " message parameter "
                    + prop + " value " + message.getValue(prop));
            // Every pair must match. The comparison is the variable's toString against the message
            // parameter, so a variable 5 matches parameter "5" but not "05". A missing parameter
            // never matches.
            match = match && variableValue.equals(message.getValue(prop));
        }
        return match;
    }

    /**
     * Extracts the composite key elements for a given AutomaticTaskNode.
     * 
     * Keys are extracted from the <keys> section of the configuration
     * of the node action.
     * 
     * @param node not NodeGroup, but one with action.
     * @return key-value map where key is process variable and value is 
     *         message parameter 
     */
    private Map<String, String> getCorrelationKeys(Node node) throws TokenLocatorException {

        Map<String, String> keys = new HashMap<String, String>();       

        XPath path = XPathFactory.newInstance().newXPath();
        String configuration = node.getAction().getActionDelegation().getConfiguration();
        // Only the first keys block is used. If either tag is absent, an empty map is returned
        // rather than an error.
        int from = configuration.indexOf("<keys>");
        int to = configuration.indexOf("</keys>");
        if (from == -1 || to == -1) {
            return keys;
        }
        
        try {
            // 7 is the length of "</keys>", so the substring ends with the closing tag and parses
            // as one element.
            String tmp = configuration.substring(from, to + 7);        
            Document document = XMLDocumentUtility.loadXml(tmp);
            NodeList nodes = ( NodeList ) path.evaluate( "//keys/entry" , document, XPathConstants.NODESET );
            for (int i = 0; i < nodes.getLength(); i++) {
                org.w3c.dom.Node n = nodes.item(i);
                // The first child's text is the process variable and the last child's text is the
                // message parameter. A repeated variable name keeps the later entry.
                keys.put(n.getFirstChild().getTextContent(), n.getLastChild().getTextContent());
            }
        } catch (Exception e) {
            // Any parse or XPath failure ends the whole scan in locate, so tokens after this one
            // are not tried.
            throw new TokenLocatorException("Failed to load composite key information", e);
        }
        return keys;
    }
}
