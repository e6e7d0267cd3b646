package com.sysavio.workflow.messageprocessor.locate;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.EngineDriver;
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
 * This class implements a method to locate a token for a workflow message using a composite key.
 * This composite key may be defined in a receive task within the jPDL for a workflow process.
 */
public class CompositeKeyMatcher extends AbstractTokenLocator {

    private static final Logger logger = Logger.getLogger(CompositeKeyMatcher.class);

    /**
     * Scans the tokens of all cached processes for the first one whose composite key
     * variables match the corresponding parameters of the given workflow message.
     *
     * @param workflowMessage message for which a corresponding token is to be found
     * @return the first correlated token, or null if none matches
     * @throws TokenLocatorException if the composite key information cannot be loaded
     */
    public Token locate(WorkflowMessage workflowMessage) throws TokenLocatorException {
        ICacheService<WorkflowProcess> cache = EngineDriver.getInstance().getCache();
        for (Serializable id : cache.getKeys()) {
            WorkflowProcess process = cache.get(id);
            for (CustomToken token : process.findAllTokens()) {
                logger.debug(token + ", trying to match message " + workflowMessage.getMessageUID());
                boolean match = correlateToken(workflowMessage, token);
                if (match) {
                    return token;
                }
            }
        }
        return null;
    }

    /**
     * Checks if a busy token is correlated to the given workflow message.
     *
     * @param workflowMessage message that is being correlated
     * @param token           busy token
     * @return true if the token is correlated to the given workflow message
     * @throws TokenLocatorException when token location fails
     */
    protected boolean correlateToken(WorkflowMessage workflowMessage, CustomToken token) throws TokenLocatorException {
        if (token.getStatus() !=ProcessStatus.RUNNING &&
            token.getStatus() != ProcessStatus.BUSY &&
        token.getStatus() != ProcessStatus.QUEUED) {
            return false; // no sense wasting time here for something that is not busy
        }
        Node node = getNode(token);
        if (!needsMessage(node, workflowMessage)) {
            return false;
        }
        Map<String, String> keys = getCorrelationKeys(node);
        boolean found = true;
        for (String var : keys.keySet()) {
            String param = keys.get(var);
            Object variable = token.getProcessInstance().getContextInstance().getVariable(var);
            String value = variable == null ? null : variable.toString();
            logger.debug("Variable " + var + " value " + value + " message parameter " + param + " value " + workflowMessage.getValue(param));
            found = found && value != null && value.equals(workflowMessage.getValue(param));
        }
        return found;
    }

    private Map<String,String> getCorrelationKeys(Node node) throws TokenLocatorException {
        Map<String,String> out = new HashMap<String, String>();
        XPath xpath = XPathFactory.newInstance().newXPath();
          // load the composite key
        String config  = node.getAction().getActionDelegation().getConfiguration();
        int start = config.indexOf("<keys>");
        int end = config.indexOf("</keys>");
        if (start != -1 && end != -1) {
            try {
                String keys = config.substring(start,end+7);
                Document keyDoc = XMLDocumentUtility.loadXml(keys);
                NodeList list = (NodeList) xpath.evaluate("//keys/entry",keyDoc, XPathConstants.NODESET);
                for (int i=0; i<list.getLength();i++) {
                org.w3c.dom.Node n = list.item(i);
                out.put(n.getFirstChild().getTextContent(), n.getLastChild().getTextContent());
                }
                return out;
            } catch (Exception e) {
                throw new TokenLocatorException("Failed to load composite key information",e);
            }
        }
        return out;
    }
}
