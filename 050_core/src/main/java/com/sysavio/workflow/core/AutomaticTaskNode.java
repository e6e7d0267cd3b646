/*
 * Runs the node's single configured action handler as soon as a token enters. It then leaves by
 * the default transition if the token is still BUSY and the thread was not interrupted. A failing
 * handler is passed to the process's exception handlers through raiseException, and the token is
 * failed when none is defined. Undo fires the node-undo event. The action's configuration text is
 * also scanned for a receive message and a keys block, which mark the node as asynchronous inside
 * a NodeGroup and supply correlation keys.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.core.graph.IUndoableNode;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.jbpm.JbpmConfiguration;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.DelegationException;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.instantiation.Delegation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AutomaticTaskNode extends AbstractTaskNode implements IUndoableNode {

    public static final String EVENTTYPE_NODE_UNDO = "node-undo";

    private static final String START_TOKEN = "<receive>";
    private static final String END_TOKEN = "</receive>";

    private static final long serialVersionUID = 4614455101092538306L;

    private static final Logger LOGGER = Logger.getLogger(AutomaticTaskNode.class);

    public AutomaticTaskNode() {
        super();
    }

    public AutomaticTaskNode(String name) {
        super(name);
    }

    @Override
    public void execute(ExecutionContext context) {
        CustomToken token = (CustomToken)context.getToken();
        LOGGER.info(token + " (" + name + ")");

        if (action != null &&
                action.getActionDelegation() != null) {
            context.setTask(getTask(name));
            Throwable exception = null;
            try {
                ActionHandler handler = createActionHandler(context, action.getActionDelegation());
                // The token holds the running handler only during the call; the finally block
                // clears it on every path.
                token.setActionHandler(handler);
                handler.execute(context);
            } catch (StackOverflowError e) {
                // Rethrown as is, bypassing the process exception handlers and the token failure
                // below.
                throw e;
            } catch (Throwable t) {
                exception = t;
                if (Thread.currentThread().isInterrupted()) {
                    // there is already a (prioritized) timeout exception raised.
                } else {
                    try {
                        // A DelegationException from this call is treated as no handler being
                        // defined, and the token is failed with it.
                        raiseException(exception, context);
                    } catch (DelegationException e) {
                        LOGGER.warn(token + ", no exception handler defined for template - " + processDefinition.getName(), exception);
                        token.fail(e);
                    }
                }
            } finally {
                token.setActionHandler(null);
            }
        }
        // If the handler or an exception handler moved the status off BUSY, or a timeout
        // interrupted the thread, the token stays on this node.
        if (token.getStatus()==ProcessStatus.BUSY && !Thread.currentThread().isInterrupted()) {
            super.leave(context);
        } else {
            LOGGER.warn(token + ", the node not leaving normally. Thread interruption: " + Thread.currentThread().isInterrupted());
        }
    }

    @Override
    public void undo(ExecutionContext context) {
        CustomToken token = (CustomToken) context.getToken();
        LOGGER.info(token + " (" + name + ")");
        fireEvent(EVENTTYPE_NODE_UNDO, context);
        token.addLog(new NodeLog(this, new Date(), new Date()));
    }

    @Override
    public boolean canUndo() {
        // Undo is offered only when a node-undo event is defined on this node.
        return hasEvent(EVENTTYPE_NODE_UNDO);
    }

    protected ActionHandler createActionHandler(ExecutionContext context, Delegation d) {
        ActionHandler actionHandler;
        // A configured Delegation is filled with class name, configuration, config type and
        // process definition copied from the node's own delegation, then asked to instantiate the
        // handler.
        Delegation delegation = (Delegation) JbpmConfiguration.Configs.getObject("jbpm.action.delegation");
        delegation.setClassName(d.getClassName());
        delegation.setConfiguration(d.getConfiguration());
        delegation.setConfigType(d.getConfigType());
        delegation.setProcessDefinition(d.getProcessDefinition());
        actionHandler = (ActionHandler) delegation.instantiate();

        if (actionHandler == null) {
            throw new RuntimeException(context.getToken() + ", cannot instantiate " + d.getClassName() + ".");
        } else {
            return actionHandler;
        }
    }

    public String getMessage() {
        String configuration = getConfiguration();
        if (configuration == null) {
            return null;
        }

        int from = configuration.indexOf(START_TOKEN);
        int to = configuration.indexOf(END_TOKEN);
        // Returns the trimmed text between the first receive start and end tags, e.g. "<receive>
        // order </receive>" gives "order"; null when either tag or the configuration is absent.
        return (from==-1 || to==-1) ? null : configuration.substring(from + START_TOKEN.length(), to).trim();
    }

    public boolean isIncludedByNodeGroup() {
        SuperState parent = this.getSuperState();
        return parent instanceof NodeGroup;
    }

    public boolean isAsyncInNodeGroup() {
        return isIncludedByNodeGroup() && (getMessage() != null);
    }

    public Map<String,String> getCorrelationKeys() {
        final String START_TOKEN = "<keys>";
        final String END_TOKEN = "</keys>";

        Map<String,String> keys = new HashMap<String,String>();
        String configuration = getConfiguration();
        if (configuration == null) {
            return keys;
        }

        int from = configuration.indexOf(START_TOKEN);
        int to = configuration.indexOf(END_TOKEN);
        if (from==-1 || to==-1) {
            return keys;
        }

        try {
            XPath path = XPathFactory.newInstance().newXPath();
            // The cut includes both keys tags so the fragment parses as one XML element.
            String tmp = configuration.substring(from, to + END_TOKEN.length());

            // A parse failure surfaces as a RuntimeException from getNode, while XPath errors are
            // swallowed and the map is returned as filled so far.
            Node document = getNode(tmp);
            NodeList nodes = (NodeList) path.evaluate("//keys/entry", document, XPathConstants.NODESET);
            for (int i=0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                // Each entry's first child text becomes the key and its last child text the value,
                // so "<entry><k>a</k><v>b</v></entry>" maps a to b; a repeated key keeps the later
                // value.
                keys.put(n.getFirstChild().getTextContent(), n.getLastChild().getTextContent());
            }
        } catch (XPathExpressionException e) {
            // dont care
        }
        return keys;
    }

    private Node getNode(String xml) {
        try {
            return XMLDocumentUtility.loadXml(xml);
        } catch (Exception e) {
            throw new RuntimeException("Cannot create valid DOM: " + xml, e);
        }
    }

    private String getConfiguration() {
        // Null when there is no action or no delegation, which message and key parsing both treat
        // as no configuration.
        if (action==null) {
            return null;
        }
        Delegation delegation = action.getActionDelegation();
        return (delegation==null) ? null : delegation.getConfiguration();
    }
}
